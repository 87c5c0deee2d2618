/*
 * Process-wide registry that assigns increasing integer ids, starting at 1, to Runnable tasks and
 * keeps each task until remove; every method is synchronized on the single instance.
 */
package com.brivelor.cloud.async.executor;

import java.util.HashMap;

public class TaskMap {
	
	private static TaskMap instance = new TaskMap();	

	private int id = 0;
	private HashMap<Integer, Runnable> map = new HashMap<Integer, Runnable>();
	
	private TaskMap() {
		
	}
	
	public static TaskMap getInstance() {
		return instance;
	}
	
	public synchronized int add(Runnable r) {
		id++;
		map.put(id,  r);
		return id;
	}
	
	public synchronized void remove(int id) {
		map.remove(id);
	}
	
	public synchronized Runnable get(int id) {
		return map.get(id);
	}
	
	public synchronized boolean contains(int id) {
		return map.containsKey(id);
	}
}
