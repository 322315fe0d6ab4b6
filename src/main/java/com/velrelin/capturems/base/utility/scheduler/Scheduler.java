package com.velrelin.capturems.base.utility.scheduler;

import com.velrelin.capturems.base.utility.thread.CustomizableThreadFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The <code>Scheduler</code> handles scheduled actions. Any number of
 * tasks of type {@link ScheduledTask} can be scheduled. The application must make sure to keep
 * the {@link ScheduledTask#getNextExecutionTime()} method correct.
 */
public class Scheduler
{
    private static final transient Logger log = LogManager.getLogger(Scheduler.class.getName());

    /**
     * The cached pool adds a thread for each concurrently submitted task. Its threads are daemons.
     */
    private ExecutorService executor = Executors.newCachedThreadPool(
            // create daemon threads, so server can be shut down
            new CustomizableThreadFactory("Scheduler", true, Thread.NORM_PRIORITY));

    private ArrayList<SchedulerListener> listeners = new ArrayList<SchedulerListener>(3);

    /**
     * Volatile because both the scheduler loop and the monitor thread read it.
     */
    private volatile boolean stop = false;

    /**
     * Used only for wait and notify, separately from the lock on tasks, so waiting never holds the
     * task list.
     */
    private Object sync = new Object();

    private ArrayList<ScheduledTask> tasks = new ArrayList<ScheduledTask>(10);

    private boolean logNextTask = false;

    private volatile boolean started = false;

    private SchedulerThread thread;

    private Monitor monitor;


    /**
     * Constructs a new instance.
     */
    public Scheduler()
    {
    }


    /**
     * @param listener
     */
    public void addSchedulerListener(SchedulerListener listener)
    {
        listeners.add(listener);
    }


    /**
     * Stops this <code>Scheduler</code> instance.
     */
    public void cancel()
    {
        // Stop is set before update, so the woken loop leaves at its while check. Clearing started
        // keeps healthCheck from restarting the thread.
        started = false;
        stop = true;
        update();
        thread = null;
        // Tasks already submitted may finish, but later submits are refused.
        executor.shutdown();
    }


    /**
     * Tests if a specified <code>ScheduledTask</code> is scheduled with this <code>Scheduler</code> instance.
     * The method returns true if and only if this <code>Scheduler</code> contains a
     * <code>ScheduledTask</code> such that <code>task.equals(elem)</code>. If task is null, the result is false.
     *
     * @param task <code>ScheduledTask</code> to test
     * @return true if this contains the specified element
     */
    public boolean contains(ScheduledTask task)
    {
        synchronized (tasks)
        {
            return tasks.contains(task);
        }
    }


    /**
     * Runs the specified <code>ScheduledTask</code>, either in the scheduler thread or
     * in a new thread, and marks it as executed.
     *
     * @param task
     */
    private void execute(ScheduledTask task)
    {
        log.debug("execute task " + task);
        // The task list stays locked while an inline task runs, so schedule, remove and contains
        // block until it returns. For new-thread tasks, markExecuted follows submit at once, so
        // the next time counts from submission, not completion.
        synchronized (tasks)
        {
            try
            {
                if (task.isStartNewThread())
                {
                    executor.submit(task);
                }
                else
                {
                    task.run();
                }
            }
            catch (Throwable e)
            {
                log.error("execution of " + task + " failed", e);
            }
            // A failing task is still marked executed, so it is rescheduled rather than retried on
            // every pass.
            task.markExecuted();
        }
    }


    /**
     * Fires a task added event.
     *
     * @param task
     */
    protected void fireTaskAdded(ScheduledTask task)
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            listeners.get(i).taskAdded(new SchedulerEvent(this, task));
        }
    }


    /**
     * Fires a task removed event.
     *
     * @param task
     */
    protected void fireTaskRemoved(ScheduledTask task)
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            listeners.get(i).taskRemoved(new SchedulerEvent(this, task));
        }
    }


    /**
     * Returns a copy of the list of currently scheduled tasks. The array holds the same
     * <code>ScheduledTask</code> objects as this scheduler instance.
     *
     * @return array of currently scheduled tasks
     */
    public ScheduledTask[] getScheduledTasks()
    {
        synchronized (tasks)
        {
            return tasks.toArray(new ScheduledTask[tasks.size()]);
        }
    }


    /**
     * Removes the specified task from this scheduler.
     *
     * @param task
     */
    public boolean remove(ScheduledTask task)
    {
        boolean removed;
        synchronized (tasks)
        {
            // Matches by equals and removes only the first match; a task scheduled twice stays
            // once.
            removed = tasks.remove(task);
        }
        if (removed)
        {
            // Wakes the loop so it can recompute its wait without the removed task.
            update();
            fireTaskRemoved(task);
        }
        return removed;
    }


    /**
     * @see #addSchedulerListener(SchedulerListener)
     * @param listener
     */
    public void removeSchedulerListener(SchedulerListener listener)
    {
        listeners.remove(listener);
    }


    /**
     * Checks pending tasks and runs them if their execution time has come. After
     * execution an execution time in the future is set, so only tasks with execution
     * times in the past need to be checked. If no task is pending the method will
     * wait until a task is scheduled or removed or the scheduler is stopped.
     */
    protected void checkTasks()
    {
        try {
            do
            {
                log.debug("checking for overdue tasks");
                // The size read here only sets the initial capacity.
                ArrayList<ScheduledTask> taskToBeExecuted = new ArrayList<ScheduledTask>(tasks.size());
                ArrayList<ScheduledTask> taskToBeRemoved = new ArrayList<ScheduledTask>(tasks.size());
                // collect cancelled and due tasks
                synchronized (tasks)
                {
                    if (tasks.size() > 0)
                    {
                        for (int i = 0; i < tasks.size(); i++)
                        {
                            ScheduledTask task = tasks.get(i);
                            if (task.isCancelled())
                            {
                                taskToBeRemoved.add(task);
                            }
                            else if (task.toBeExecuted())
                            {
                                taskToBeExecuted.add(task);
                            }
                        }
                    }
                    // Cancelled tasks leave here without a taskRemoved event.
                    tasks.removeAll(taskToBeRemoved);
                }

                // execute all tasks to be executed outside of the synchronized block
                for (ScheduledTask task : taskToBeExecuted)
                {
                    // Each due task runs at most once per pass, in list order.
                    execute(task);
                }

                // find next execution
                if (tasks.size() == 0)
                {
                    // no more pending tasks - wait for new tasks
                    synchronized (sync)
                    {
                        try
                        {
                            log.debug("no task pending");
                            // The recheck holds sync, and update needs sync to notify, so a task
                            // added after this check is notified only once wait has released the
                            // lock and cannot be missed.
                            if (tasks.size() == 0) // a task scheduled since the check above has notified already
                                sync.wait();
                        }
                        catch (InterruptedException e)
                        {
                            // ignore
                        }
                    }
                }
                else
                {
                    ScheduledTask task;
                    synchronized (tasks)
                    {
                        // Sorting again is needed because markExecuted has changed execution times
                        // since the last sort.
                        Collections.sort(tasks);
                        task = tasks.get(0);
                    }
                    long nextExecution = task.getNextExecutionTime();

                    if (logNextTask)
                    {
                        log.info("next scheduled task at " + new Date(nextExecution));
                    }

                    long timeToNextExecution = nextExecution - System.currentTimeMillis();

                    // If the earliest task is already due, the loop runs again at once without
                    // waiting.
                    if (timeToNextExecution > 0)
                    {
                        synchronized (sync)
                        {
                            try
                            {
                                // wait for next execution
                                sync.wait(Math.min(1000L * 60 * 5, timeToNextExecution));
                            }
                            catch (InterruptedException e)
                            {
                                // ignore
                            }
                        }
                    }
                }
            }
            while (!stop);
            log.info("scheduler stopped");
        }
        catch (Throwable e)
        {
            // Anything escaping the loop ends this thread; while started is true, the monitor
            // restarts it within about a minute.
            log.error("scheduler thread died", e);
        }
    }


    /**
     * Schedules the specified task.
     *
     * @param task
     */
    public void schedule(ScheduledTask task)
    {
        synchronized (tasks)
        {
            // Duplicates are kept; adding the same task twice holds it twice.
            tasks.add(task);
            Collections.sort(tasks);
        }
        // notify thread about the new task
        update();
        fireTaskAdded(task);
        // Start is synchronized and does nothing while the thread lives, so concurrent first calls
        // create only one thread.
        if (!started)
        {
            start();
        }
    }


    /**
     * Notifies checkTasks thread about new tasks.
     */
    private void update()
    {
        synchronized (sync)
        {
            // A single notify is enough because only the scheduler thread waits on sync.
            sync.notify();
        }
    }


    /**
     * Indicates whether info about the next task is logged after each execution.
     *
     * @return if true next task info is logged
     */
    public boolean getLogNextTask()
    {
        return logNextTask;
    }


    /**
     * If set to true info about the next task is logged after each execution.
     * @param logNextTask
     */
    public void setLogNextTask(boolean logNextTask)
    {
        this.logNextTask = logNextTask;
    }


    /**
     * Starts the scheduler thread.
     */
    public synchronized void start()
    {
        if (thread == null || !thread.isAlive())
        {
            started = true;
            thread = new SchedulerThread();
            thread.start();

            // Only one monitor runs; it is replaced only if it has died.
            if (monitor == null || !monitor.isAlive())
            {
                monitor = new Monitor();
                monitor.start();
            }
        }
    }


    /**
     * Checks if the scheduling thread is running.
     *
     * @return true if the scheduling thread is running.
     */
    public boolean isAlive()
    {
        return thread != null && thread.isAlive();
    }


    /**
     * Checks if the scheduling thread is running and restarts it if not.
     */
    public void healthCheck()
    {
        // Restarts only after start and before cancel, since cancel clears started.
        if (started && (thread == null || !thread.isAlive()))
        {
            log.warn("scheduling thread not running - restarting");
            start();
        }
    }


    /**
     * The thread running the scheduler.
     */
    private class SchedulerThread extends Thread
    {
        SchedulerThread()
        {
            setPriority(Thread.MIN_PRIORITY);
            setDaemon(true);
        }


        public void run()
        {
            checkTasks();
        }
    }


    /**
     * The scheduler monitor thread.
     */
    private class Monitor extends Thread
    {
        Monitor()
        {
            setPriority(Thread.MIN_PRIORITY);
            setDaemon(true);
        }


        public void run()
        {
            while (!stop)
            {
                healthCheck();

                try
                {
                    // The scheduler thread is checked once a minute (60000 ms).
                    Thread.sleep(1000 * 60);
                }
                catch (Exception e)
                {
                    // ignore
                }
            }
        }
    }
}
