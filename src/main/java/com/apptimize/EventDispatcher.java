/*
 * Serializes AbstractTask execution so that one thread owns the dispatcher at a time, tracked by
 * an owner thread id and a nesting depth under a single static lock. Tasks arrive four ways:
 * runSync runs on the caller once it owns, enqueueSync runs on the main thread or hands a Job to
 * the Looper thread and blocks, enqueueAsync parks tasks until ownership is released, and post or
 * postDelayed queue PendingTasks for the background loop. Whoever releases ownership drains the
 * parked tasks, and a Looper-thread caller drains jobs itself while it waits.
 */
package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class EventDispatcher {
    /**
     * Chooses the path taken by dispatch. selectMode sets only PRIMARY or SECONDARY, and every
     * mode other than MAIN_THREAD runs the task synchronously first.
     */
    public static Mode dispatchMode = Mode.PRIMARY;
    /**
     * Four strings, filled in order at indices 0 to 3 by the static block below. Each source
     * character is XORed with a five-entry key chosen by its position modulo 5, and the result is
     * interned. Index 2 names the fallback HandlerThread, and the other indices are log messages.
     */
    private static final String[] strings;
    static {
        String[] ss = new String[4];
        String[] ss_ = ss;
        int ss_i = 0;
        String s = "";
        int i = -1;
        l1:
        while (true) {
            int j = i;
            char[] chars = s.toCharArray();
            int length;
            int i2 = (length = chars.length) == 1 ? 0 : 1;
            int i3 = 0;
            while (true) {
                if (i2 == 0) {
                    char[] chars_ = chars;
                    int chars_i = i3;
                    while (true) {
                        char c = chars_[chars_i];
                        char c2;
                        switch (i3 % 5) {
                            case 0:
                                c2 = 't';
                                break;
                            case 1:
                                c2 = '0';
                                break;
                            case 2:
                                c2 = 'f';
                                break;
                            case 3:
                                c2 = 'a';
                                break;
                            default:
                                c2 = '6';
                                break;
                        }
                        chars_[chars_i] = (char) (c ^ c2);
                        i3 += 1;
                        if (length == 0) {
                            chars_ = chars;
                            chars_i = length;
                        } else {
                            break;
                        }
                    }
                    i2 = 1;
                } else if (length > i3) {
                    i2 = 0;
                } else {
                    String intern = new String(chars).intern();
                    switch (j) {
                        case 0:
                            ss_[ss_i] = intern;
                            ss_ = ss;
                            ss_i = 2;
                            s = "";
                            i = 1;
                            break;
                        case 1:
                            ss_[ss_i] = intern;
                            ss_ = ss;
                            ss_i = 3;
                            s = "";
                            i = 2;
                            break;
                        case 2:
                            ss_[ss_i] = intern;
                            break l1;
                        default:
                            ss_[ss_i] = intern;
                            ss_ = ss;
                            ss_i = 1;
                            s = "";
                            i = 0;
                            continue l1;
                    }
                    continue l1;
                }
            }
        }
        strings = ss;
    }
    private static final String tag = EventDispatcher.class.getSimpleName();
    /**
     * The single monitor guarding the singleton, the ownership fields and the queue handoffs.
     * Every wait and notifyAll in this class uses it, except the wait on each Job's own monitor.
     */
    private static final Object lock = new Object();
    private static EventDispatcher instance = null;

    private Looper looper;
    /**
     * Id of the Looper's thread. A caller with this id drains jobs itself while waiting, because
     * those jobs can only run on it.
     */
    private long threadId;
    private HandlerThread handlerThread;
    /**
     * Thread id of the current owner, or null when nobody owns the dispatcher. nestingDepth counts
     * the re-entrant acquisitions made by that owner.
     */
    private Long ownerId = null;
    private int nestingDepth = 0;
    /**
     * Compared with ownerId as the identity of the background loop, and returned by getCount. It
     * must be set before loop, runOwned or getCount run, because unboxing a null Long throws
     * NullPointerException.
     */
    Long lastId = null;
    boolean running = false;
    /**
     * Jobs waiting for the Looper thread, added by runTask and consumed by drainJobs.
     */
    private final Queue<Job> jobQueue = new ConcurrentLinkedQueue<>();
    /**
     * Tasks parked by enqueueAsync until drainTasks runs.
     */
    private final Queue<AbstractTask> taskQueue = new ConcurrentLinkedQueue<>();
    /**
     * Tasks for the background loop, added by enqueueTimed.
     */
    private final Queue<PendingTask> pendingQueue = new ConcurrentLinkedQueue<>();
    /**
     * Posted to the Looper each time runTask queues a job.
     */
    private AbstractTask mainTask = new RunPendingTask(this);

    public static void selectMode(boolean bl) {
        dispatchMode = bl ? Mode.PRIMARY : Mode.SECONDARY;
    }

    /**
     * In MAIN_THREAD mode the task goes straight to enqueueSync. In any other mode it runs through
     * runSync and is then passed to enqueueSync as well, but only when Apptimize.flag is true.
     */
    public static void dispatch(AbstractTask task) {
        if (dispatchMode != Mode.MAIN_THREAD) {
            EventDispatcher.runSync(task);
            if (!Apptimize.flag) {
                return;
            }
        }
        EventDispatcher.enqueueSync(task);
    }

    public static long getCount() {
        return EventDispatcher.getInstance().getLastId();
    }

    public static void post(AbstractTask task) {
        EventDispatcher.getInstance().enqueueTimed(task, 0);
    }

    /**
     * The second argument is how many jobs a calling Looper thread may drain while waiting for the
     * posted task. post passes 0, so post never waits.
     */
    public static void postDelayed(AbstractTask task, int maxJobs) {
        EventDispatcher.getInstance().enqueueTimed(task, maxJobs);
    }

    public static void runSync(AbstractTask task) {
        EventDispatcher.getInstance().runOwned(task);
    }

    public static void enqueueSync(AbstractTask task) {
        EventDispatcher.getInstance().runTask(task);
    }

    public static void enqueueAsync(AbstractTask task) {
        EventDispatcher.getInstance().addTask(task);
    }

    /**
     * Creates the instance under the lock and starts its loop thread before any other caller can
     * obtain it. startThread blocks until ThreadStarter counts the latch down.
     */
    private static EventDispatcher getInstance() {
        synchronized (lock) {
            if (instance == null) {
                EventDispatcher.instance = new EventDispatcher();
                EventDispatcher.instance.startThread();
            }
        }
        return instance;
    }

    /**
     * Prefers the main Looper. When there is none, a HandlerThread is started and its Looper is
     * used, so threadId always names a Looper thread.
     */
    private EventDispatcher() {
        this.looper = Looper.getMainLooper();
        if (this.looper == null) {
            this.handlerThread = new HandlerThread(strings[2]);
            this.handlerThread.start();
            this.looper = this.handlerThread.getLooper();
        }
        this.threadId = this.looper.getThread().getId();
    }

    private long getLastId() {
        return this.lastId;
    }

    /**
     * If the wait on the latch is interrupted, only a warning is logged, and the method returns
     * without the latch having been counted down.
     */
    private void startThread() {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        Thread thread = new Thread(new ThreadStarter(this, countDownLatch));
        thread.setName(tag);
        thread.setPriority(9);
        thread.start();
        try {
            countDownLatch.await();
        }
        catch (InterruptedException interruptedException) {
            Logger.warn(tag, strings[3] + interruptedException);
        }
    }

    /**
     * Repeats while running is true. Under the lock, the loop takes a pending task only when
     * nobody owns the dispatcher or lastId owns it, and then claims ownership at depth 1. With no
     * pending work while owning, it releases ownership and wakes waiters; in every other case it
     * waits. An exception is logged, after which the loop continues if Apptimize.flag is false and
     * ends if it is true.
     */
    final void loop() {
        boolean bl = Apptimize.flag;
        while (this.running) {
            try {
                PendingTask pending = null;
                synchronized (lock) {
                    if (!this.pendingQueue.isEmpty() && (this.ownerId == null || this.ownerId.longValue() == this.lastId.longValue())) {
                        this.ownerId = this.lastId;
                        this.nestingDepth = 1;
                        pending = this.pendingQueue.poll();
                    } else if (this.pendingQueue.isEmpty() && this.ownerId != null && this.ownerId.longValue() == this.lastId.longValue()) {
                        this.ownerId = null;
                        this.nestingDepth = 0;
                        lock.notifyAll();
                        if (bl) {
                            lock.wait();
                        }
                    } else {
                        lock.wait();
                    }
                }
                if (pending != null) {
                    TaskExecutor.run(tag, pending.payload);
                    pending.done = true;
                    // Ownership is still held at this point, so tasks parked by enqueueAsync run
                    // before a later iteration can release it.
                    this.drainTasks();
                }
                continue;
            }
            catch (Exception exception) {
                Logger.error(tag, strings[1], exception);
                if (!bl) {
                    continue;
                }
            }
            break;
        }
    }

    /**
     * Queues the task for the loop. If maxJobs is positive and the caller is the Looper thread, it
     * keeps running queued jobs until the task is done or the budget is used up; any other thread
     * returns at once. Example: with maxJobs 3, drains of 2 and then 1 job bring it to 0, and the
     * method returns even if the task is still unfinished.
     */
    private void enqueueTimed(AbstractTask task, int maxJobs) {
        boolean bl = Apptimize.flag;
        PendingTask message = new PendingTask(this, task);
        synchronized (lock) {
            this.pendingQueue.add(message);
            lock.notifyAll();
        }
        if (maxJobs > 0) {
            long callerId = Thread.currentThread().getId();
            if (this.threadId != callerId) {
                return;
            }
            // The pending task may be blocked in runTask waiting on this Looper thread, so the
            // jobs are run here instead of simply waiting. The loop repeats only while
            // Apptimize.flag is false.
            do {
                if (maxJobs <= 0 || message.done) {
                    return;
                }
                synchronized (lock) {
                    // Checking done under the lock avoids waiting after the task has already
                    // finished. The wait ends on any notifyAll, such as the loop releasing
                    // ownership after running the task.
                    if (!message.done && this.jobQueue.isEmpty()) {
                        try {
                            lock.wait();
                        }
                        catch (InterruptedException interruptedException) {
                            // an interrupted wait is ignored
                        }
                    }
                }
                maxJobs -= this.drainJobs();
            } while (!bl);
        }
    }

    /**
     * Runs the task on the calling thread once that thread owns the dispatcher. Ownership is
     * granted to lastId's thread, to anyone when there is no owner and no pending loop work, and
     * again to the current owner, which makes nested calls re-entrant. When Apptimize.flag is
     * false, attempts repeat until the task has run; otherwise only one attempt is made.
     */
    private void runOwned(AbstractTask task) {
        boolean bl = Apptimize.flag;
        long callerId = Thread.currentThread().getId();
        int owned = 0;
        while (true) {
            if (task != null) {
                try {
                    synchronized (lock) {
                        if (callerId == this.lastId.longValue() || this.ownerId == null && this.pendingQueue.isEmpty() || this.ownerId != null && this.ownerId.longValue() == callerId) {
                            this.ownerId = callerId;
                            this.nestingDepth++;
                            owned = 1;
                        }
                    }
                    // A Looper-thread caller runs queued jobs first, because the owner it is
                    // waiting for may be blocked in runTask on one of them.
                    if (this.threadId == callerId) {
                        this.drainJobs();
                    }
                    if (owned != 0) {
                        try {
                            if (Tracer.current != null) {
                                Tracer.current.traceResult(task);
                            }
                            task.run();
                            // Clearing the task ends the retry loop once the finally block has
                            // released ownership.
                            task = null;
                        }
                        catch (Throwable throwable) {
                            if (Tracer.current != null) {
                                Tracer.current.popTrace();
                            }
                            throw throwable;
                        }
                        if (Tracer.current != null) {
                            Tracer.current.popTrace();
                        }
                    } else {
                        synchronized (lock) {
                            // A Looper-thread caller skips the wait while jobs are queued, so its
                            // next attempt drains them.
                            if (this.ownerId != null && this.ownerId.longValue() != callerId && (this.threadId != callerId || this.jobQueue.isEmpty())) {
                                try {
                                    lock.wait();
                                }
                                catch (InterruptedException interruptedException) {
                                    // an interrupted wait is ignored
                                }
                            }
                        }
                    }
                }
                finally {
                    // the last owner drains queued tasks and releases ownership
                    if (owned != 0) {
                        int released = 0;
                        try {
                            synchronized (lock) {
                                // Example: an outer call raises the depth to 1 and a nested call
                                // to 2. The nested finally drops it to 1 and keeps ownership. The
                                // outer finally drops it to 0, drains the parked tasks while still
                                // owning, then clears ownerId.
                                if (--this.nestingDepth == 0) {
                                    released = 1;
                                }
                            }
                            if (released != 0) {
                                this.drainTasks();
                            }
                        }
                        finally {
                            // Ownership is cleared even if a drained task throws, so threads
                            // waiting on the lock are not left blocked.
                            if (released != 0) {
                                synchronized (lock) {
                                    this.ownerId = null;
                                    lock.notifyAll();
                                }
                            }
                        }
                    }
                }
                if (!bl) {
                    continue;
                }
            }
            return;
        }
    }

    /**
     * Takes each job under the lock but runs it outside, and returns how many jobs were taken. The
     * finally block marks each job done and notifies its waiter, so runTask wakes even when the
     * payload throws; the exception still ends the drain.
     */
    final int drainJobs() {
        int count = 0;
        Job job;
        do {
            synchronized (lock) {
                job = null;
                if (!this.jobQueue.isEmpty()) {
                    job = this.jobQueue.poll();
                }
            }
            if (job != null) {
                ++count;
                try {
                    TaskExecutor.run(tag, job.payload);
                }
                finally {
                    synchronized (job) {
                        job.done = true;
                        job.notify();
                    }
                }
            }
        } while (job != null);
        return count;
    }

    /**
     * Keeps going until the queue is empty, so tasks added during the drain also run.
     */
    private void drainTasks() {
        AbstractTask task;
        do {
            synchronized (lock) {
                task = this.taskQueue.poll();
            }
            if (task != null) {
                this.runTask(task);
            }
        } while (task != null);
    }

    /**
     * Runs the task inline when MainThreadPoster.isMainThread() is true. Otherwise it queues a
     * Job, posts mainTask to the Looper, and blocks on the job's own monitor until the job is
     * done.
     */
    private void runTask(AbstractTask task) {
        if (MainThreadPoster.isMainThread()) {
            try {
                if (Tracer.current != null) {
                    Tracer.current.traceThrown(task);
                }
                task.run();
            }
            catch (Throwable throwable) {
                if (Tracer.current != null) {
                    Tracer.current.popTrace();
                }
                throw throwable;
            }
            if (Tracer.current != null) {
                Tracer.current.popTrace();
            }
            return;
        }
        Job job = new Job(task);
        synchronized (lock) {
            this.jobQueue.add(job);
            lock.notifyAll();
        }
        new Handler(this.looper).post(this.mainTask);
        synchronized (job) {
            try {
                // done is set under this same monitor, so checking it first catches a job that
                // finished before the wait began. An interrupt logs a warning and returns without
                // the job being done.
                if (!job.done) {
                    job.wait();
                }
            }
            catch (InterruptedException interruptedException) {
                Logger.warn(tag, strings[0], interruptedException);
            }
        }
    }

    /**
     * Only queues the task. It runs when an owner releases ownership or when the loop finishes a
     * pending task.
     */
    private void addTask(AbstractTask task) {
        synchronized (lock) {
            this.taskQueue.add(task);
            lock.notifyAll();
        }
    }

}
