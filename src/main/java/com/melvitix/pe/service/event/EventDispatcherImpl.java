/*
 * Routes each event to the listeners registered under the event's target, either on the caller's
 * thread or through a queue drained by a background thread. start launches that thread only when
 * an executor is set, and the thread passes each listener call to the executor. Without an
 * executor, dispatch always delivers inline. Listeners are kept per id in a concurrent map of
 * copy-on-write lists, so registration can change while delivery iterates. shutdown stops the
 * loop, wakes it with a non-event marker, stops the executor and drops the queue; after that,
 * dispatch delivers inline.
 */
package com.melvitix.pe.service.event;

import com.melvitix.pe.service.comm.Server;
import com.melvitix.pe.service.executor.Executor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventDispatcherImpl implements Server, EventDispatcher {

	private String name;
	private Executor executor;
	private Log log = LogFactory.getLog(this.getClass());

	/**
	 * Pending events for the draining thread; shutdown sets it to null, and dispatch checks for
	 * that before using it.
	 */
	private BlockingQueue queue = new LinkedBlockingQueue();
	private ConcurrentHashMap eventListeners = new ConcurrentHashMap();

	/**
	 * Volatile because start, shutdown and the draining thread write it while dispatch callers on
	 * other threads read it.
	 */
	private volatile boolean isAlive = false;
	/**
	 * Backlog limit: once this many events are waiting, dispatch delivers on the caller's thread
	 * instead of queuing.
	 */
	private int queueSize = 1000;

	public void start() {
		
		if (isAlive) {
			return;
		}
		
		if (executor != null && !executor.isAlive()) {
			executor.start();
		}

		if (executor != null) {
			Runnable r = new Runnable() {
				private long lastTime = 0;
				private final BlockingQueue q = queue;
				// Heartbeat interval of 1800000 ms, that is 30 minutes, between "is running" log
				// lines.
				private long period = 1800000L;

				public void run() {
					while (isAlive()) {
						try {
							// Blocks until something is queued; shutdown puts a plain string here
							// so the wait returns and the loop sees isAlive is false.
							Object o = q.take();
							// Only Event objects are delivered, so the shutdown marker is skipped.
							if (o instanceof Event) {
								Event p = (Event) o;
								handle(p);
							}

							long now = System.currentTimeMillis();
							if (now - lastTime > period) {
								lastTime = now;
								if (log.isInfoEnabled()) {
									log.info(Thread.currentThread().getName() + " is running");
								}
							}
						} catch (InterruptedException e) {
							log.error("accept thread error", e);
							Thread.currentThread().interrupt();
						}
					}
					if (log.isInfoEnabled()) {
						log.info(Thread.currentThread().getName() + " is stopped");
					}
					isAlive = false;
					log.info("Stopped..." + this);
				}
			};
			Thread acceptingThread = new Thread(r, this.toString() + "-main");
			// Set before the thread starts so its first isAlive check passes; with no executor
			// this block never runs and the dispatcher stays not alive.
			isAlive = true;
			acceptingThread.start();
			log.info("Dispatcher Started... " + this);
		}
	}

	/**
	 * Uses the event's target as the map key and posts the event to each listener found, through
	 * the executor when one is set. Events with no target, or no listeners for it, are only
	 * logged.
	 */
	private void handle(final Event event) throws InterruptedException {
		if (log.isDebugEnabled()) {
			log.debug(event);
		}

		if (event.getTarget() != null) {
			List listeners = (List) eventListeners.get(event.getTarget());
			if (listeners != null) {
				if (log.isDebugEnabled()) {
					log.debug(listeners);
				}

				Iterator it = listeners.iterator();
				while (it.hasNext()) {
					final EventListener eventListener = (EventListener) it.next();
					if (executor == null) {
						internalHandle(eventListener, event);
					}else{
						executor.execute(new Runnable() {
							public void run() {
								internalHandle(eventListener, event);
							}
						});
					}
				}

			} else {
				log.info("can't find an EventListener for this event: " + event);
			}
		} else {
			log.error("event without target set");
		}
	}
	
	/**
	 * Catches every Throwable so one failing listener neither stops delivery to the rest nor
	 * throws into the dispatching code.
	 */
	private void internalHandle(EventListener eventListener, Event event) {
		try {
			eventListener.post(event);
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
		}
	}

	public void restart() {
	}

	public void shutdown() {
		isAlive = false;
		log.info("shutdown..." + this);
		if (executor != null) {
			try {
				// Wakes the draining thread if it is blocked in take.
				queue.put("stop");
			} catch (InterruptedException e) {
				log.error(e.getMessage(), e);
				Thread.currentThread().interrupt();
			}

			try {
				executor.shutdown();
			} catch (InterruptedException e) {
				log.error(e.getMessage(), e);
				Thread.currentThread().interrupt();
			}
		}
		
		if (queue != null) {
			queue.clear();
			// From here on, dispatch sees a null queue and delivers inline.
			queue = null;
		}
	}

	public boolean isAlive() {
		return isAlive;
	}

	public Executor getExecutor() {
		return executor;
	}

	public String getName() {
		return this.name;
	}

	public void setExecutor(Executor exec) {
		this.executor = exec;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void dispatch(Event event) {
		// Reads the field once into a local, since shutdown may null it between the check and the
		// put.
		BlockingQueue q = queue;
		if (this.executor == null || !this.isAlive() || q == null) {
			try {
				handle(event);
			} catch (InterruptedException e) {
				log.error("dispatch failed", e);
				Thread.currentThread().interrupt();
			}
		} else {
			try {
				// Example: with the default limit of 1000 and 1000 events waiting, the next event
				// is handled right away on the caller's thread, ahead of the queued ones.
				if (q.size() >= queueSize) {
					if (log.isDebugEnabled()) {
						log.debug(" queue size too much, handle event directly");
					}
					handle(event);
				} else {
					q.put(event);
				}
			} catch (InterruptedException e) {
				log.error("dispatch failed", e);
				Thread.currentThread().interrupt();
			}
		}
	}

	public void register(EventListener eventListener) {
		Object idObject = eventListener.getId();

		if (idObject != null) {
			Object[] ids;
			if (idObject.getClass().isArray()) {
				ids = (Object[]) idObject;
			} else {
				ids = new Object[] { idObject };
			}

			for (int i = 0; i < ids.length; i++) {
				Object id = ids[i];
				List listeners = (List) eventListeners.get(id);
				if (listeners == null) {
					listeners = new CopyOnWriteArrayList();
					// If two registrations race on a new id, the one that loses adopts the
					// winner's list, so neither add is lost.
					List existing = (List) eventListeners.putIfAbsent(id, listeners);
					if (existing != null) {
						listeners = existing;
					}
				}
				// Lists allow duplicates, so registering the same listener twice makes it receive
				// each event twice.
				listeners.add(eventListener);
				log.info("register an EventListener: " + id + " [" + eventListener + "]");
			}
		} else {
			log.error("can't register an event listener without id");
		}
	}

	public void unRegister(EventListener eventListener) {
		Object idObject = eventListener.getId();

		if (idObject != null) {
			Object[] ids;
			if (idObject.getClass().isArray()) {
				ids = (Object[]) idObject;
			} else {
				ids = new Object[] { idObject };
			}

			for (int i = 0; i < ids.length; i++) {
				Object id = ids[i];

				List listeners = (List) eventListeners.get(id);
				if (listeners != null) {
					// Removes one occurrence; an emptied list stays in the map under its id.
					listeners.remove(eventListener);
					log.info("unregister an EventListener: " + id + " [" + eventListener + "]");
				}
			}
		} else {
			log.error("can't unregister an event listener without id");
		}

	}

	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

}
