/*
 * Gives each HTTP session one HiddenDataQueue, stored under the session attribute "_dataMapQueue"
 * and created on first request. Its size, hold time and oldVersion flag are read once from
 * configuration in the static initializer. Callers obtain the queue through a queryQueue overload
 * (servlet context to request to existing session) and then pass it to addToQueue, queryFromQueue
 * or removeFromQueue, which delegate straight to the queue.
 */
package com.melvitix.pe.channel.http.support;

import com.melvitix.pe.channel.http.ConfigUtils;
import com.melvitix.pe.channel.http.LocalServletContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class HiddenDataQueueManager
{
	private final static int defaultSize = 3;
	private final static long defaultHoldTime = 300;
	private static int queueMaxSize;
	private static long queueHoldTime = defaultHoldTime * 1000; // millisecond
	private static String name = "_dataMapQueue";
	private static boolean oldVersion = false;
	private static HiddenDataQueueManager singleton = new HiddenDataQueueManager();
	static
	{
		// A negative size falls back to 3, but 0 is accepted and leaves room for only the element
		// being added.
		queueMaxSize = ConfigUtils.getIntProperty("com.melvitix.hercules.http.dataMapQueue.maxSize", defaultSize);
		if (queueMaxSize < 0)
		{
			queueMaxSize = defaultSize;
		}
		queueHoldTime = ConfigUtils.getLongProperty("com.melvitix.hercules.http.dataMapQueue.holdTime", defaultHoldTime);
		// Configured in seconds and stored in milliseconds, e.g. the default 300 becomes 300000;
		// any non-positive result falls back to the default.
		queueHoldTime *= 1000;
		if (queueHoldTime <= 0)
		{
			queueHoldTime = defaultHoldTime * 1000;
		}
		oldVersion = ConfigUtils.getBoolProperty("com.melvitix.hercules.http.dataMapQueue.oldVersion", false);
	}

	public static HiddenDataQueueManager getSingleton()
	{
		return singleton;
	}

	private HiddenDataQueue createQueue()
	{
		HiddenDataQueue queue = new HiddenDataQueue(queueMaxSize, queueHoldTime, oldVersion);
		return queue;
	}

	public HiddenDataQueue queryQueue(LocalServletContext lscontext)
	{
		return queryQueue(lscontext.getRequest());
	}

	public HiddenDataQueue queryQueue(HttpServletRequest request)
	{
		// getSession(false) never creates a session, so a request without one yields null and
		// callers must check for it.
		return queryQueue(request.getSession(false));
	}

	public HiddenDataQueue queryQueue(HttpSession session)
	{
		if (session == null)
		{
			return null;
		}
		// Locking the session object makes the read-then-create step atomic, so concurrent
		// requests in one session do not each store a separate queue.
		synchronized (session)
		{
			HiddenDataQueue queue = (HiddenDataQueue) session.getAttribute(name);
			if (queue == null)
			{
				queue = createQueue();
				setQueueToSession(session, queue);
			}
			return queue;
		}
	}

	private void setQueueToSession(HttpSession session, HiddenDataQueue queue)
	{
		session.setAttribute(name, queue);
	}

	public HiddenDataElement addToQueue(HiddenDataQueue queue, HiddenDataElement e)
	{
		return queue.add(e);
	}

	public HiddenDataElement queryFromQueue(HiddenDataQueue queue, String uniqueId)
	{
		return queue.get(uniqueId);
	}

	public boolean removeFromQueue(HiddenDataQueue queue, HiddenDataElement e)
	{
		return queue.remove(e);
	}
}
