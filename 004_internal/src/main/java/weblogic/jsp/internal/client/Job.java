/*
 * Runs a unit of work and keeps a count on every JobWaiter attached to it. Attaching a waiter
 * increments it once per job, and performJob decrements each attached waiter after run() finishes,
 * whether it ends normally or throws. fail() lets subclasses notify all attached waiters of
 * failure. Waiter storage switches from a single reference to a set once a second distinct waiter
 * arrives.
 */
package weblogic.jsp.internal.client;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import weblogic.jsp.internal.Debug;

public abstract class Job
{
    /**
     * At most one of _waiters and _waiter is non-null: the single field holds the first waiter,
     * and the set replaces it from the second distinct waiter onward.
     */
    private Set          _waiters;
    private JobWaiter    _waiter;

    protected abstract void run();
    
    public void addWaiter(JobWaiter waiter)
    {
        if (waiter == null)
        {
            return;
        }
        
        // No need to go any further if we've already got this waiter
        if (_waiters == null)
        {
            if (_waiter == waiter)
            {
                return;
            }
            
            if (_waiter == null)
            {
                _waiter = waiter;
                _waiter.increment();
                return;
            }
            
            // Example: adding A stores and increments A; adding B moves A into a new set, clears
            // _waiter, then adds and increments B, so A is not incremented twice.
            _waiters = new HashSet();
            _waiters.add(_waiter);
            _waiter = null;
        }
        // Set.add returns false for a waiter already present, so a duplicate is never incremented
        // a second time.
        boolean added = _waiters.add(waiter);
        if (added)
        {
            waiter.increment();
        }
    }
    
    /**
     * Each copied waiter is incremented again for this job, so it now counts this job as well as
     * the previous one.
     */
    public void addWaiters(Job previousJob)
    {
        // No job to copy from
        if (previousJob == null)
        {
            return;
        }
        
        // Add all of the waiters from this previous(!) job
        if (previousJob._waiters != null)
        {
            for (Iterator iter = previousJob._waiters.iterator(); iter.hasNext();)
            {
                JobWaiter waiter = (JobWaiter) iter.next();
                 
                addWaiter(waiter);
            }
            return;
        }
        
        // Otherwise copy the single waiter, if any
        if (previousJob._waiter != null)
        {
            addWaiter(previousJob._waiter);
        }
    }
    
    protected void fail()
    {
        if (_waiter != null)
        {
            _waiter.fail();
            return;
        }
        
        if (_waiters != null)
        {
            for (Iterator iter = _waiters.iterator(); iter.hasNext();)
            {
                JobWaiter waiter = (JobWaiter) iter.next();
                
                waiter.fail();
            }
        }
    }
    
    public void performJob()
    {
        try
        {
            if (Debug.ON)
            {
                Debug.log("Begin  job:" + this);
            }
            run();
            if (Debug.ON)
            {
                Debug.log("Finish job:" + this);
            }
        } catch (Throwable t)
        {
        	// ignore InterruptedException.
            if (!(t instanceof InterruptedException))
            {
                logException(t);
            }
            // The finally block still runs after this return, so waiters are decremented even when
            // run() throws.
            return;
        } finally
        {
            // Clean up all the JobWaiters
            if (_waiter != null)
            {
                _waiter.decrement();
            }
            if (_waiters != null)
            {
                for (Iterator iter = _waiters.iterator(); iter.hasNext();)
                {
                    JobWaiter waiter = (JobWaiter) iter.next();
                    
                    waiter.decrement();
                }
            }
        }
    }

    protected abstract void logException(Throwable t);
    
    protected abstract String getName();
    
    public String toString()
    {
        return super.toString() + "|name:" + getName();
    }
}
