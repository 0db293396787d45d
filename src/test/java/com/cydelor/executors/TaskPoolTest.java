/*
 * Runs tasks through ExecutorsCoreManager and checks where their bodies run and where their
 * callbacks land, using the shared told list as the record. Each test calls init first, then
 * submits ReturningTask or VoidTask objects. Channels.idleUntil then drives the Robolectric main
 * looper until the expected entries appear, since callbacks only run when that looper is idled.
 * The cancel test holds type-1 jobs on a single CountDownLatch, so that one job is running and
 * another is still waiting when cancelByTag is called.
 */
package com.cydelor.executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.cydelor.executors.threadpool.ExecutorsCoreManager;
import com.cydelor.executors.threadpool.NamedThreadFactory;
import com.cydelor.executors.threadpool.task.ReturningTask;
import com.cydelor.executors.threadpool.task.VoidTask;
import com.lanrovo.face_ai.Channels;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The task pool as GalleryDataServer (ReturningTask) and gallery Utils.startBackgroundJob (VoidTask) use it. */
@RunWith(RobolectricTestRunner.class)
public class TaskPoolTest {
    /**
     * Task bodies append from pool threads and callbacks append on the main looper, so the list is
     * synchronized. JUnit creates a new test object for each method, so no test sees another
     * test's entries.
     */
    private final List<String> told = Collections.synchronizedList(new ArrayList<>());

    private String where() {
        // A pool thread has no looper or a different one, so it reads as other; only the
        // Robolectric main thread reads as main.
        return Looper.myLooper() == Looper.getMainLooper() ? "main" : "other";
    }

    /** A job of the single-thread kind (type 1) that waits for the latch, then returns its tag. */
    private ReturningTask<String> waiting(String tag, CountDownLatch latch) {
        return new ReturningTask<String>(tag) {
            {
                // Set in an instance initializer, so the type is already in place when the task
                // reaches submit.
                setType(1);
            }

            @Override
            public String run() throws Exception {
                told.add(tag + " runs");
                // Keeps this job's thread occupied until the test counts the latch down. An
                // interrupt here makes await throw InterruptedException out of run.
                latch.await();
                return tag;
            }

            @Override
            public void onSuccess(String result) {
                told.add(result + " succeeded on " + where());
            }

            @Override
            public void onFailed(Error err) {
                told.add(tag + " failed");
            }

            @Override
            public void onCanceled() {
                told.add(tag + " cancelled on " + where());
            }
        };
    }

    @Test
    public void jobsRunInTheBackgroundAndReportOnTheMainThread() {
        ExecutorsCoreManager.init();
        ExecutorsCoreManager.submit(new ReturningTask<String>("refreshData") {
            @Override
            public String run() {
                return Thread.currentThread().getName();
            }

            @Override
            public void onSuccess(String thread) {
                // The regex cuts the thread name at its first non-letter, so only the leading
                // letters are compared and any pool or thread number is ignored.
                told.add("ran on " + thread.replaceAll("[^a-zA-Z].*", "") + ", told on " + where());
            }

            @Override
            public void onFailed(Error err) {
                told.add("failed");
            }
        });
        ExecutorsCoreManager.submit(new VoidTask("startBackgroundJob", 2) {
            @Override
            public void run() throws Exception {
                // The assertion below expects err.getMessage() to be this exception's toString,
                // class name then message.
                throw new IllegalStateException("no media");
            }

            @Override
            public void onSuccess(Void nothing) {
                told.add("void succeeded");
            }

            @Override
            public void onFailed(Error err) {
                told.add("void failed on " + where() + ": " + err.getMessage());
            }
        });
        // Both callbacks are delivered only when the main looper is idled, so waiting on the list
        // alone would never finish.
        Channels.idleUntil(() -> told.size() == 2, 10_000);
        assertTrue(told.toString(), told.contains("ran on fixedPro, told on main"));
        assertTrue(told.toString(), told.contains("void failed on main: java.lang.IllegalStateException: no media"));
    }

    @Test
    public void cancelByTagTellsTheCallbackOnceWhetherTheJobRunsOrWaits() throws Exception {
        ExecutorsCoreManager.init();
        CountDownLatch latch = new CountDownLatch(1);
        ExecutorsCoreManager.submit(waiting("running", latch), waiting("queued", latch), waiting("kept", latch));
        // Cancelling only after running has started means one cancel hits a running job and the
        // other hits a job that is still waiting.
        Channels.idleUntil(() -> told.contains("running runs"), 10_000);
        ExecutorsCoreManager.cancelByTag("queued");
        ExecutorsCoreManager.cancelByTag("running");
        // Released after both cancels, so kept, the only job not cancelled, can finish.
        latch.countDown();
        Channels.idleUntil(() -> told.contains("kept succeeded on main"), 10_000);
        // The sleep and one more idle pass let any late callback from the cancelled jobs arrive,
        // so a success or a second cancel would show up in the list.
        Thread.sleep(100);
        Channels.idleUntil(() -> true, 1000);
        // The queued job never runs, the running one is interrupted; neither succeeds.
        Collections.sort(told);
        assertEquals(List.of("kept runs", "kept succeeded on main", "queued cancelled on main",
                "running cancelled on main", "running runs"), told);
    }

    @Test
    public void aFactoryWithTheDefaultPriorityMakesThreads() {
        // Built directly, without a pool, so only the factory's naming is checked.
        Thread thread = new NamedThreadFactory("io", NamedThreadFactory.DEFAULT_PRIORITY).newThread(() -> { });
        assertTrue(thread.getName(), thread.getName().startsWith("io-1-poolNum-"));
    }
}
