package com.velrelin.capturems.base.utility.scheduler;

/**
 * Defines an interface for objects that will receive scheduler events.
 *
 * <P>A SchedulerListener object is registered with an Scheduler instance by
 * using the <code>addSchedulerListener</code> method on Scheduler. When the scheduler sends
 * a <code>SchedulerEvent</code> object, the appropriate method of the
 * SchedulerListener objects that have been registered will be invoked.</P>
 *
 */
public interface SchedulerListener
{
    /**
     * Sent when a task was added.
     *
     * @param event
     */
    void taskAdded( SchedulerEvent event );

   /**
     * Sent when a task was deleted.
     *
     * @param event
     */
   void taskRemoved( SchedulerEvent event );
}
