/*
 * Groups the TaskProcessor implementations that run Task jobs, each chosen by the job's type: 0
 * goes to a growing cached pool, 1 to a single thread, 2 to a core pool and 3 to a scheduler. The
 * scheduler posts to a shared HandlerThread and runs the job on its own pool when the message
 * arrives. Each launch accepts only Task instances and hands them to that processor's
 * ThreadPoolExecutor. Pool sizes derive from the CPU count. A shared reject handler retypes
 * overflow as 1, the type SingleProcessor accepts, and resubmits it through ExecutorsCoreManager.
 */
package com.cydelor.executors.threadpool;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class CoreProcessor {
    //线程
    static class ScheduleProcessor extends NamedProcessor {

        private Handler handler;

        public ScheduleProcessor() {
            super("schedulePro");
            // The HandlerThread is static and created once, so every ScheduleProcessor shares one
            // looper, while each instance builds its own Handler on it.
            if (null == thread) {
                thread = new HandlerThread("ScheduleProcessorThread", 7);
                thread.setUncaughtExceptionHandler(LogExceptionHandler.INSTANCE);
                thread.start();
            }
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Each message carries its PeriodicTask in obj. On arrival the task runs on
                    // the inherited pool unless it was cancelled meanwhile.
                    PeriodicTask task = (PeriodicTask) msg.obj;
                    if (null == task) {
                        return;
                    }
                    if (State.CANCEL != task.state) {
                        executor.execute(task);
                        return;
                    }

                }
            };
        }

        // 3: scheduled tasks
        @Override
        public int getKind() {
            // The inherited handles() compares the job type with getKind, so overriding it here
            // makes this processor take type-3 jobs.
            return 3;
        }

        @Override
        public boolean launch(BackgroundJob task) {
            if (null == executor) {
                return false;
            }

            if (!(task instanceof Task)) {
                return false;
            }
            // Task.getDelay returns the job's delay only on its first call and 0 after. For
            // example, uptime 10,000 ms plus a 500 ms delay posts the message at 10,500.
            // uptimeMillis is the clock sendMessageAtTime expects.
            PeriodicTask pt = new PeriodicTask(handler, (Task) task);
            long now = SystemClock.uptimeMillis();
            pt.setNextRunTime(now + pt.getDelay());
            handler.sendMessageAtTime(Message.obtain(handler, pt.hashCode(), pt),
                    pt.getNextRunTime());

            return true;
        }
    }

    /**
     * Created lazily by the first ScheduleProcessor and shared by all of them.
     */
    private static HandlerThread thread = null;


    static class CachedProcessor implements TaskProcessor {
        private class LinkedBlockingQueueEx extends LinkedBlockingQueue<Runnable> {

            public LinkedBlockingQueueEx(int capacity) {
                super(capacity);
            }

            //如果线程数超过指定数量，则进入阻塞队列
            @Override
            public boolean offer(Runnable o) {
                // ThreadPoolExecutor queues a task whenever offer succeeds. Refusing while the
                // pool is below maxSize makes it start a new thread instead, so the pool grows to
                // maxSize threads before anything waits in the 128-slot queue. Once both are full,
                // rejectHandler runs.
                if (executor.getPoolSize() < maxSize) {
                    return false;
                } else {
                    return super.offer(o);
                }
            }

        }

        /**
         * Declared before executor so it already holds its value when the executor's constructor
         * arguments are evaluated.
         */
        private final int maxSize = CoreProcessor.corePoolSize;

        /**
         * A core size of 0 with a 30 s keep-alive lets every thread exit after 30 idle seconds.
         */
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0,
                maxSize,
                30,
                TimeUnit.SECONDS,
                new LinkedBlockingQueueEx(128),
                new NamedThreadFactory("cachePro", 7),
                rejectHandler);


        public CachedProcessor() {
        }

        @Override
        public boolean launch(BackgroundJob task) {
            if (null == executor) {
                return false;
            }

            if (!(task instanceof Task)) {
                return false;
            }

            executor.execute((Task) task);
            return true;
        }

        // 0: cached tasks
        @Override
        public boolean handles(BackgroundJob task) {
            return task instanceof Task && task.getType() == 0;
        }
    }

    //executor中单个线程
    static class SingleProcessor implements TaskProcessor {
        /**
         * With one thread and a queue bounded only by Integer.MAX_VALUE, jobs run one at a time in
         * submission order. No reject handler is passed here.
         */
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                1, 1, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(Integer.MAX_VALUE),
                new NamedThreadFactory("singlePro", 6));

        public SingleProcessor() {
        }

        @Override
        public boolean launch(BackgroundJob task) {
            if (null == executor) {
                return false;
            }

            if (!(task instanceof Task)) {
                return false;
            }
            executor.execute((Task) task);
            return true;
        }

        // 1: single-thread tasks
        @Override
        public boolean handles(BackgroundJob task) {
            return (task instanceof Task && task.getType() == 1);
        }
    }

    static class NamedProcessor implements TaskProcessor {
        ThreadPoolExecutor executor;

        public NamedProcessor(String tag) {
            // Threads beyond corePoolSize start only after the 128-slot queue is full, and a
            // keep-alive of 0 ends them as soon as they go idle. With 4 CPUs that is 5 core
            // threads and up to 9 in total.
            executor = new ThreadPoolExecutor(
                    corePoolSize,
                    maxPoolSize,
                    0,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(128),
                    new NamedThreadFactory(tag, 8),
                    rejectHandler);
        }

        // 2: core pool tasks
        public int getKind() {
            return 2;
        }

        @Override
        public boolean launch(BackgroundJob task) {
            if (null == executor) {
                return false;
            }

            if (!(task instanceof Task)) {
                return false;
            }

            executor.execute((Task) task);
            return true;
        }

        @Override
        public boolean handles(BackgroundJob task) {
            // Type matching goes through getKind, so a subclass changes the accepted type by
            // overriding that method alone.
            return task instanceof Task && task.getType() == getKind();
        }
    }

   //线程池
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * For example, availableProcessors of 8 gives corePoolSize 9 and maxPoolSize 17.
     */
    private static final int corePoolSize = cpuCount + 1;
    private static final int maxPoolSize = cpuCount * 2 + 1;
    private static final RejectedExecutionHandler rejectHandler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            //put into single executor
            Task task = (Task) r;
            // The cast relies on every rejected Runnable being a Task, as the shown launch methods
            // submit. Retyping to 1 makes SingleProcessor.handles accept the job on resubmission.
            task.setType(1);
            ExecutorsCoreManager.submit(task);
        }
    };
}
