/*
 * MessageExecutor is the worker thread that drains the shared message queue, one string at a time,
 * until the queue is empty, then exits. Agent.addMessage starts it, and the mRun flag plus the
 * queue lock keep at most one running. For each message it first refreshes settings when they are
 * due and retunes the watchdog interval. It then initialises every collector and delivers a
 * wake-up if alarm polling is not set. Finally it dispatches the message and calls
 * onPostExecuteMessage so the collectors can send their data.
 */
package com.brivelor.cloud.collector;

import android.content.Intent;

import com.brivelor.cloud.collector.alarm.Alarm;
import com.brivelor.cloud.collector.event.Collector;
import com.brivelor.cloud.util.Utils;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 前端消息过来的时候的消息执行者，控制状态信息的变化，执行信息
 */
class MessageExecutor extends Thread {
	// 收集到的信息作为一个java队列的元素进行排序
	private static final LinkedBlockingQueue<String> mQueue = new LinkedBlockingQueue<String>();
	
	// 标记执行线程是否在运行，用于多线程处理
	private static AtomicBoolean mRun = new AtomicBoolean(false);

	// 单个用户操作触发后上传的最大日志数
	static final int UPLOAD_MAX = 50;

	/**
	 * Captured once at construction, so the Agent must already be initialised when the thread is
	 * created.
	 */
	private Agent agent; 
	
	static LinkedBlockingQueue<String> getQueue() {
		return mQueue;
	}
	
	static AtomicBoolean getRun() {
		return mRun;
	}
	
	MessageExecutor() {
		super();
		agent = Agent.getInstance();
	}
	
	/**
	 * 线程执行函数
	 */
	public void run() {
		while (true) {
			String msg;
			// Removing the item and clearing mRun happen under the same lock addMessage uses, so
			// no message is left queued without a worker.
			synchronized (mQueue) {
				try {
					msg = mQueue.remove();
				} catch (NoSuchElementException e) {
					mRun.set(false);
					Utils.logDebug("Exit executeMessage");
					break;
				}
			}

			boolean refreshed;
			
			// Returns true only when a new server config was fetched and applied; the interval is
			// then re-picked for the current screen state.
			refreshed = agent.getSetting().refreshSetting();

			if (refreshed) {
				// Setting active/sleep interval
				refreshCurrentSetting();
			}
			
			long currentTime = System.currentTimeMillis();	
			
			// 初始化各种数据收集的组件
			List<Collector> collectors = agent.getCollectors();
			// initialize is called on every message, not only once.
			for (Collector collector : collectors) {
				collector.initialize();
			}
			
			Alarm alarm = agent.getAlarm();
			
			// try to put wake up message 
			if (!alarm.isSetPolling()) {
				processAlarmWakeUpMessage(msg, currentTime);
				alarm.setPolling(currentTime);
			}
			
			// 把消息分发给各种数据收集组件
			executeMsg(msg, currentTime);
			
			// 最后发送各种组件收集到的数据
			for (Collector collector : collectors) {
				collector.onPostExecuteMessage(agent, currentTime);
			}
		}
	}

	/**
	 * Specifies the interval of WatchDog at present among two intervals: Active
	 * Sleep, according to the status of mScreenOn.
	 */
	private void refreshCurrentSetting() {

		if (agent.mScreenOn) {
			agent.getAlarm().setWatchDogInterval(
					agent.getSetting().getWatchDogIntervalActive());
		} else {
			agent.getAlarm().setWatchDogInterval(
					agent.getSetting().getWatchDogIntervalSleep());
		}
	}

	/**
	 * 
	 * @param msg
	 * @param currentTime
	 *            当前时间
	 */
	private void executeMsg(String msg, long currentTime) {
		Utils.logDebug("executeMessage:" + msg);
		if (msg == null) {
			return;
		}
		
		// Wake-up messages reach the collectors through onAlarmWakeUp only, not through
		// onExecuteMessage.
		if (msg.startsWith("action.alarm.wakeup")) {
			processAlarmWakeUpMessage(msg, currentTime);
			
			Alarm alarm = agent.getAlarm();
			alarm.setPolling(currentTime);
		} else if (msg.startsWith("action.applog.initialise")) {
			// 初始化消息不需要额外处理
		} else if (msg.equals(Intent.ACTION_SCREEN_OFF)) {
			// 屏幕灭的时候切换数据采集的时间间隔
			agent.mScreenOn = false;

			refreshCurrentSetting();
			
			// Screen-off is forwarded to the collectors, but screen-on below only switches the
			// interval.
			collectorsExecMsg(msg);

		} else if (msg.equals(Intent.ACTION_SCREEN_ON)) {

			// 屏幕亮的时候切换间隔
			agent.mScreenOn = true;

			refreshCurrentSetting();

		} else if (msg.equals(Intent.ACTION_USER_PRESENT)) {
			
			collectorsExecMsg(msg);

		} else {
			collectorsExecMsg(msg);
		}
	}
	
	/**
	 * 获取最近一次数据采集的时间
	 * @param msg
	 * @param currentTime
	 */
	private void processAlarmWakeUpMessage(String msg, long currentTime) {		
		// Notify data collectors that the alarm woke up, with
		// lastExecuteTime.
		
		long lastExecuteTime = 0;

		if (msg.startsWith("action.alarm.wakeup")) {
			try {
				// For example, "action.alarm.wakeup:1500" yields 1500; a missing or non-numeric
				// part leaves 0.
				lastExecuteTime = Long.parseLong(msg.split(":")[1]);
			} catch (Exception e) {
			}
		}
		
		List<Collector> collectors = agent.getCollectors();
		for (Collector collector : collectors) {
			collector.onAlarmWakeUp(lastExecuteTime, currentTime);
		}
	}
	
	/**
	 * 所有的数据收集器执行onExecuteMessage的方法
	 * @param msg
	 */
	private void collectorsExecMsg(String msg) {
		List<Collector> collectors = agent.getCollectors();
		for (Collector collector : collectors) {
			collector.onExecuteMessage(msg);
		}
	}
}
