/*
 * Snapshots every thread reachable from the root thread group as a Table with name, group,
 * priority, daemon, alive and current-thread columns, printed as fixed-width text or HTML.
 * allThreads climbs to the root group, enumerates its threads, prefixes generically named subclass
 * threads with their class name, and turns each thread into one row.
 */
package com.melvitix.pe.service.jmx.util;

public class ThreadMonitor
{
    static String CONSOLE_HEAD[] = {
        "Name", "Group", "Pri", "Daemon", "Alive", "Curr"
    };
    /**
     * One width per header column; names show at most 40 characters.
     */
    static int CONSOLE_WIDTH[] = {
        41, 16, 4, 7, 6, 5
    };

    public static String toConsole()
    {
        return allThreads().toString(CONSOLE_WIDTH);
    }

    
    public static String toHtml()
    {
        return allThreads().toHtml();
    }

    /**
     * Follows parent links from the caller's group until a group has no parent.
     */
    protected static ThreadGroup rootThreadGroup()
    {
        ThreadGroup parent = Thread.currentThread().getThreadGroup();
        ThreadGroup rootGroup;
        do
        {
            rootGroup = parent;
            parent = parent.getParent();
        } while(parent != null);
        return rootGroup;
    }

    protected static Table allThreads()
    {
        ThreadGroup rootGroup = null;
        try
        {
            rootGroup = rootThreadGroup();
        }
        catch(Exception e)
        {
            rootGroup = Thread.currentThread().getThreadGroup();
        }
        // The count is an estimate; enumerate fills what fits and leaves the remaining slots null,
        // which both loops skip.
        Thread threads[] = new Thread[rootGroup.activeCount()];
        rootGroup.enumerate(threads);
        int activeCount = 0;
        for(int i = 0; i < threads.length; i++)
        {
            Thread thread = threads[i];
            if(thread == null)
                continue;
            Class threadClass = thread.getClass();
            Class cachedClass = threadClassCache;
            if(cachedClass == null)
            {
                try
                {
                    cachedClass = Class.forName("java.lang.Thread");
                }
                catch(ClassNotFoundException e)
                {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                threadClassCache = cachedClass;
            }
            // A Thread subclass Worker named Thread-3 is permanently renamed to its class name
            // plus " Thread-3"; once renamed it no longer matches the prefix on later calls.
            if(!threadClass.equals(cachedClass) && thread.getName().startsWith("Thread-"))
                thread.setName((new StringBuffer()).append(thread.getClass().getName()).append(" ").append(thread.getName()).toString());
            activeCount++;
        }

        Table results = new Table(CONSOLE_HEAD);
        for(int i = 0; i < threads.length; i++)
        {
            Thread thread = threads[i];
            if(thread == null)
                continue;
            results.add(toThreadDescription(thread));
        }

        return results;
    }

    private static Object[] toThreadDescription(Thread thread)
    {
        String name = "Unnamed thread";
        String group = "Unnamed group";
        try
        {
            if(thread.getName() != null)
                name = thread.getName();
            if(thread.getThreadGroup() != null && thread.getThreadGroup().getName() != null)
                group = thread.getThreadGroup().getName();
            // The last column marks the calling thread with an asterisk.
            return (new Object[] {
                name, group, new Integer(thread.getPriority()), Boolean.valueOf(thread.isDaemon()), Boolean.valueOf(thread.isAlive()), Thread.currentThread().equals(thread) ? "*" : ""
            });
        }
        catch(Exception e)
        {
            // one slot per column so the row still fits the table head
            Object os[] = new Object[6];
            os[0] = "... <error>";
            return os;
        }
    }

    static Class threadClassCache;

}
