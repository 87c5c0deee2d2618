package com.brivelor.cloud.cncollector;

import android.content.Context;

import com.brivelor.cloud.collector.Agent;

/**
 * Entry point of the collector: starts the Agent.
 */
public class CnAgent {

	/**
	 * Only forwards to Agent.register, passing the context through as given.
	 */
	public static void register(Context context) {
		Agent.register(context);
	}
}
