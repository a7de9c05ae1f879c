package com.melvitix.pe.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Hold current Context info in a ThreadLocal object.
 * 
 * 
 */
public class ContextHolder
{

    /**
     * Use a ThreadLocal object to hold current thread's Context
     */
	private static ThreadLocal<List<Context>> contextThreadLocal = new ThreadLocal<List<Context>>()
	{
		protected List<Context> initialValue()
		{
			return new ArrayList<Context>();
		}		
	};

    private ContextHolder()
    {
    }

    /**
     * Set current thread's Context object.
     */
	public static void setContext(Context context)
	{
		// A null argument pops the most recent Context rather than storing null, so each push
		// needs a matching setContext(null). On an empty stack the pop does nothing.
		if(null==context)
		{
			List<Context> list = contextThreadLocal.get();
			if(!list.isEmpty())
			{
				list.remove(list.size()-1);
			}
		}else
		{
			List<Context> list = contextThreadLocal.get();
			list.add(context);
		}
	}

    /**
     * Get current thread's Context.
     * 
     * @return Context instance.
     */
    public static Context getContext()
    {
        List<Context> list = contextThreadLocal.get();

        int size = list.size();
        // Returns the last pushed Context, or null when nothing is pushed on this thread.
        return (size == 0) ? null : list.get(size - 1);
    }
}
