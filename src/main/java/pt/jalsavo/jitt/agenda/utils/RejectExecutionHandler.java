/*
 * A rejection policy that logs the task's toString, which for ContentParser is the event title,
 * and then drops the task. Because it does not throw, the execute call that submitted the task
 * returns normally.
 */
package pt.jalsavo.jitt.agenda.utils;

import android.util.Log;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class RejectExecutionHandler implements RejectedExecutionHandler {

	@Override
	public void rejectedExecution(Runnable runnable,
			ThreadPoolExecutor executor) {
		Log.e("RejectExecutionHandler", runnable.toString()
				+ " : I've been rejected ! ");
	}

}
