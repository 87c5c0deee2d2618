/*
 * Runs KiiTask jobs on a shared thread pool and relays their start, completion and cancellation to
 * the Android main thread. execute wraps each Runnable in a KiiFutureTask, registers it in TaskMap
 * to get an id, and gives that id to the task before queueing it. beforeExecute, afterExecute and
 * cancel post messages to a static handler on the main looper. The handler's handleMessage then
 * calls the matching KiiTask hook on that thread. afterExecute and cancel remove the future from
 * TaskMap.
 */
package com.brivelor.cloud.async.executor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class KiiTaskExecutor extends ThreadPoolExecutor {

    /**
     * Bound to the main looper when the class loads, so each callback it dispatches runs on the
     * main thread.
     */
    private static InternalHandler handler = new InternalHandler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        KiiFutureTask fTask = new KiiFutureTask(command, null);
        int id = TaskMap.getInstance().add(fTask);
        // The command must also implement KiiTask or this cast throws. The id is set before
        // super.execute so it is in place before any worker runs the task or posts its messages.
        KiiTask kTask = (KiiTask)command;
        kTask.setTaskId(id);
        super.execute(fTask);
    }

    public static synchronized KiiTaskExecutor getInstance() {
        return InnerInit.getOuterInstance();
    }

    private KiiTaskExecutor() {
        // Up to 5 threads run before tasks start to queue, and the queue holds 10. Only a full
        // queue makes the pool add threads beyond 5: a 16th task submitted while 5 run and 10 wait
        // starts a sixth thread. Threads above the core count exit after 30 idle seconds.
        super(5, Integer.MAX_VALUE, 30l, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10));
        // Touches the static handler bound to the main looper
        handler.getLooper();
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        KiiFutureTask future = (KiiFutureTask)r;
        Message msg = handler.obtainMessage();
        msg.what = InternalHandler.COMPLETED;
        msg.obj = future;
        // a cancelled task has had its cancel callback and gets no other
        if (!future.isCancelled()) msg.sendToTarget();
        // The entry is removed whether or not the task was cancelled, and only after the
        // completion message has been posted.
        TaskMap.getInstance().remove(future.getTaskId());
        super.afterExecute(r, t);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        KiiFutureTask future = (KiiFutureTask)r;
        Message msg = handler.obtainMessage();
        msg.what = InternalHandler.STARTED;
        msg.obj = future;
        if (!future.isCancelled()) msg.sendToTarget();
        super.beforeExecute(t, r);
    }

    /**
     * r must be a KiiFutureTask, such as the one execute registers in TaskMap; the plain task
     * passed to execute would fail this cast.
     */
    public boolean cancel(Runnable r) {
        KiiFutureTask future = (KiiFutureTask)r;
        boolean suc;
        if (r == null) {
            suc = false;
        } else {
            // cancel(true) may interrupt a running task. The TaskMap entry is dropped either way,
            // but the CANCELLED message is posted only if cancel succeeded.
            suc = future.cancel(true);
            TaskMap.getInstance().remove(future.getTaskId());
            if (suc) {
                Message msg = handler.obtainMessage();
                msg.what = InternalHandler.CANCELLED;
                msg.obj = future;
                msg.sendToTarget();
            }
        }
        return suc;
    }

    static class InternalHandler extends Handler {
        public static final int COMPLETED = 0;
        public static final int STARTED   = 1;
        public static final int CANCELLED = 2;

        public InternalHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj holds the future, which must implement KiiTask for this cast to hold.
            KiiTask kTask = (KiiTask)msg.obj;
            switch (msg.what) {
                case COMPLETED:
                    kTask.executeCompletionCallback();
                    break;
                case STARTED:
                    kTask.executeStartCallback();
                    break;
                case CANCELLED:
                    kTask.executeCancelCallback();
                    break;
                default:
                    throw new RuntimeException("Unknown message id");
            }
        }
    }

    /**
     * Creates the single executor on the first getInstance call; both methods are synchronized, so
     * concurrent first calls build only one instance.
     */
    private static class InnerInit{
        private static KiiTaskExecutor OUTER_INSTANCE;

        private static synchronized KiiTaskExecutor getOuterInstance() {
            if (OUTER_INSTANCE == null) {
                OUTER_INSTANCE = new KiiTaskExecutor();
            }
            return OUTER_INSTANCE;
        }
    }
}
