package com.velrelin.capturems.base.utility.scheduler;

import java.util.EventObject;

/**
 * This event is fired when a task is added or removed.
 *
 */
public class SchedulerEvent extends EventObject
{
    private static final long serialVersionUID = 350047291321103788L;

    /**
     * Transient, so the task is never serialized; after deserialization getTask returns null and
     * toString falls back to the EventObject form.
     */
    private transient ScheduledTask task;


    /**
     * Constructs a new <code>SchedulerEvent</code>.
     *
     * @param scheduler The scheduler that issued the event.
     */
    public SchedulerEvent(Scheduler scheduler)
    {
        // The task stays null, so toString shows only the EventObject form.
        super(scheduler);
    }


    /**
     * Constructs a new <code>SchedulerEvent</code>.
     *
     * @param source The scheduler that issued the event.
     * @param task the task that was added or removed
     */
    public SchedulerEvent(Scheduler source, ScheduledTask task)
    {
        super(source);
        this.task = task;
    }


    /**
     * Returns the newly added or deleted task.
     *
     * @return task the task that was added or removed
     */
    public ScheduledTask getTask()
    {
        return task;
    }



    /**
     * Returns a String representation of this <code>SchedulerEvent</code>.
     *
     * @return a String representation of this <code>SchedulerEvent</code>.
     */
    public String toString()
    {
        // When a task is set, the text is the task's own toString, without the source.
        if (task != null)
        {
            return task.toString();
        }
        else
        {
            return super.toString();
        }
    }
}
