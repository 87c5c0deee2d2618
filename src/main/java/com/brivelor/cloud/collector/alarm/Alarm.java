/*
 * Schedules a single wake-up broadcast with the action "action.alarm.wakeup" through AlarmManager,
 * carrying the caller's time as the "lastTime" extra. setWatchDogInterval should run before
 * setPolling; otherwise the interval is 0 and the alarm is due at once. pollingSet becomes true
 * after setPolling even when AlarmManager is unavailable.
 */
package com.brivelor.cloud.collector.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.brivelor.cloud.util.Utils;

import java.util.Calendar;

public class Alarm {

	private Context mContext;
	private boolean pollingSet = false;
	private int mWatchDogInterval;

	public Alarm(Context context) {
		mContext = context.getApplicationContext();
	}
	
	public boolean isSetPolling(){
		return pollingSet;
	}
	public void setPolling(long currentTime) {
		
		set(mWatchDogInterval, currentTime);
		
		pollingSet = true;
	}

	private void set(int timeOutInSeconds, long currentTime) {
		AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

		if(alarmMgr == null){
			Utils.logDebug("Alarm not supported");
			return;
		}

		Intent intent = new Intent("action.alarm.wakeup");
		intent.putExtra("lastTime", currentTime);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and refreshes its
		// extra, so each new set replaces the pending alarm rather than adding one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(System.currentTimeMillis());
		// The trigger time is counted from the wall clock, not from currentTime; for example, an
		// interval of 300 fires five minutes after the call.
		time.add(Calendar.SECOND, timeOutInSeconds);
		alarmMgr.set(AlarmManager.RTC, time.getTimeInMillis(), pendingIntent);
		Utils.logDebug("Set alarm in sec " + timeOutInSeconds);
	}

	public void setWatchDogInterval(int interval) {
		Utils.logDebug("setWatchDogInterval: " + interval);
		mWatchDogInterval = interval;
	}

}
