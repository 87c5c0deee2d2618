/*
 * Hands every broadcast it receives to Agent.process, which drops it unless the agent is
 * registered.
 */
package com.brivelor.cloud.collector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver 是个接收广播能力
 * @see Receiver#onReceive(Context, Intent)
 */

public class Receiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent){
		Agent.process(intent);
	}
}
