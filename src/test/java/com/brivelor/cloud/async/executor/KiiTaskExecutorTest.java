/*
 * Runs Probe tasks on the shared KiiTaskExecutor and checks which callbacks each task gets, in
 * what order and with what exception. Each Probe blocks on a latch, so a test can keep the pool's
 * threads busy. The await helper polls the executor's completed count and then idles the main
 * looper, where the callbacks are delivered.
 */
package com.brivelor.cloud.async.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the executor reports to a task's callbacks when the task fails or is cancelled. */
@RunWith(RobolectricTestRunner.class)
public class KiiTaskExecutorTest {

    /** Waits at the gate, then throws the fault if any; records its callbacks. */
    static class Probe implements KiiTask, Runnable {
        /**
         * A latch of zero lets run return at once, while a latch of one holds the task until
         * countDown is called.
         */
        final CountDownLatch gate;
        final RuntimeException fault;
        final List<String> calls = new ArrayList<String>();
        int id;
        Exception e;

        Probe(CountDownLatch gate, RuntimeException fault) {
            this.gate = gate;
            this.fault = fault;
        }

        public void run() {
            try {
                gate.await();
            } catch (InterruptedException x) {
                return;
            }
            // The fault is thrown out of run, so the executor, not the probe, must catch it and
            // hand it to setExeption.
            if (fault != null) throw fault;
        }

        public int getTaskId() { return id; }
        public void setTaskId(int id) { this.id = id; }
        public void setExeption(Exception e) { this.e = e; }
        public Exception getException() { return e; }
        /**
         * The exception is recorded as text, so the assertion also checks that setExeption ran
         * before this callback.
         */
        public void executeCompletionCallback() { calls.add("completed " + e); }
        public void executeStartCallback() { calls.add("start"); }
        public void executeCancelCallback() { calls.add("cancel"); }
    }

    /**
     * Both tests share this executor, so its completed count carries over from one test to the
     * next; each test therefore reads its own starting count first.
     */
    private static final KiiTaskExecutor EXECUTOR = KiiTaskExecutor.getInstance();

    /** Waits until the executor has finished this many tasks, then runs the main looper. */
    private static void await(long tasks) throws InterruptedException {
        while (EXECUTOR.getCompletedTaskCount() < tasks) Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exceptionThrownInRunIsReportedNotSuccess() throws Exception {
        long done = EXECUTOR.getCompletedTaskCount();
        Probe p = new Probe(new CountDownLatch(0), new RuntimeException("Unknown type."));
        EXECUTOR.execute(p);
        await(done + 1);
        assertEquals(Arrays.asList("start", "completed java.lang.RuntimeException: Unknown type."), p.calls);
    }

    @Test
    public void taskCancelledWhileQueuedGetsOnlyTheCancelCallback() throws Exception {
        long done = EXECUTOR.getCompletedTaskCount();
        CountDownLatch gate = new CountDownLatch(1);
        for (int i = 0; i < 5; i++) EXECUTOR.execute(new Probe(gate, null)); // the 5 core threads
        Probe queued = new Probe(gate, null);
        EXECUTOR.execute(queued);
        // queued.id holds whatever id the executor passed to setTaskId; cancel must succeed while
        // the task is still waiting in the queue.
        assertTrue(EXECUTOR.cancel(TaskMap.getInstance().get(queued.id)));
        // Releasing the latch lets the five blockers finish and frees the threads.
        gate.countDown();
        // The target is six: the five blockers plus the cancelled task. The cancelled task must
        // still be counted as completed, or this wait never ends.
        await(done + 6);
        assertEquals(Arrays.asList("cancel"), queued.calls);
    }
}
