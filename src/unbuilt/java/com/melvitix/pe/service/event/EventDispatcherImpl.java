/*
 * Routes each event to the listeners registered under the event's target. With an Executor,
 * dispatch puts events on a queue, a single thread created by start takes them off, and process
 * hands each listener delivery to the Executor. Without an Executor, start does nothing and
 * dispatch delivers synchronously on the caller's thread. register may add to listenersById before
 * or during dispatching, and shutdown wakes the queue thread so that it can exit.
 */
package com.melvitix.pe.service.event;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;
import EDU.oswego.cs.dl.util.concurrent.CopyOnWriteArrayList;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.melvitix.pe.service.comm.Server;
import com.melvitix.pe.service.executor.Executor;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventDispatcherImpl implements Server, EventDispatcher {

    private String name;

    private Executor executor;

    private Log log = LogFactory.getLog(getClass());

    private LinkedQueue queue = new LinkedQueue();

    /**
     * Maps each listener id to a copy-on-write list, so deliveries can iterate a list while
     * register appends to it.
     */
    private ConcurrentReaderHashMap listenersById = new ConcurrentReaderHashMap();

    /**
     * Cleared only by shutdown. The queue thread checks it after each item it takes.
     */
    private boolean alive = true;

    public void start() {
        if (executor != null && !executor.isAlive()) {
            executor.start();
        }
        if (executor != null) {

            //应该只有一个dispatch线程
            Runnable r = new Runnable() {
                public void run() {

                    while (isAlive()){
                        try {

                            // Blocks until something is queued. Objects that are not Events, such
                            // as the stop marker from shutdown, are skipped, so the loop goes
                            // straight back to checking isAlive.
                            Object event = queue.take();
                            if (event instanceof Event) {
                                process((Event) event);
                            }
                        }
                        catch (InterruptedException e) {
                            log.error("accept thread error ", e); //$NON-NLS-1$
                        }
                    }
                    log.info(new StringBuffer("Stopped...").append(this).toString()); //$NON-NLS-1$

                }
            };

            new Thread(r, new StringBuffer(toString()).append("-main").toString()).start(); //$NON-NLS-1$

            log.info(new StringBuffer("Dispatcher Started... ").append(this).toString()); //$NON-NLS-1$
        }
    }

    /**
     * Matching uses the map's key equality. For example, a listener registered under id "a"
     * receives any event whose getTarget equals "a". When an executor is set, each listener gets
     * its own delivery task, so deliveries can finish in any order.
     */
    private void process(Event event) throws InterruptedException {
        if (log.isDebugEnabled()) {
            log.debug(event);
        }
        if (event.getTarget() != null) {

            List listeners = ((List) listenersById.get(event.getTarget()));
            if(listeners!=null){
                
                for (final EventListener listener:(List<EventListener>)listeners) {
                    if (executor == null) {
                        deliver(listener, event);
                    }
                    else {
                        executor.execute(new Runnable() {
                            public void run() {
                                deliver(listener, event);
                            }
                        });
                    }
                }
            }
            else{
                log.info(new StringBuffer("can't find an EventListener for this event: ").append(event).toString()); //$NON-NLS-1$
            }
        }
        else{
            log.error("event without target set"); //$NON-NLS-1$

        }
    }

    private void deliver(EventListener listener, Event event) {
        listener.post(event);
    }

    public void restart() {
    }

    public void shutdown() {
        alive=false;
        log.info(new StringBuffer("shutdown...").append(this).toString()); //$NON-NLS-1$

        if (executor != null) {
            try {
                // The marker wakes a thread blocked in take. That thread then sees alive is false
                // and exits, and any events still queued at that point are not processed.
                queue.put("stop");
                executor.shutdown();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isAlive() {
        return alive;
    }

    /**
     * @return the executor
     */
    public Executor getExecutor() {
        return executor;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param executor the executor to set
     */
    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Events dispatched before start, while an executor is set, wait in the queue until the
     * dispatch thread begins taking them.
     */
    public void dispatch(Event event) {
        if (executor != null) {
            try {
                queue.put(event);    
            }
            catch (InterruptedException e) {
                log.error("dispatch failed", e); //$NON-NLS-1$
            }
        }
        else{
            try {
                process(event);
            }
            catch (InterruptedException e) {
                log.error("dispatch failed", e); //$NON-NLS-1$
            }
        }
       
    }

    /**
     * An array id registers the listener under every element; for example, {"a","b"} puts it in
     * both lists. Registering the same listener twice makes it receive each matching event twice.
     */
    public void register(EventListener listener) {
        Object id = listener.getId();
        if (id != null) {
            Object[] ids;
            if(id.getClass().isArray()){
                ids = (Object[])id;
            }
            else{
                ids = new Object[]{id};
            }
            for(int i=0;i<ids.length;i++){
                Object aId = ids[i];
                List list;
                // The get-or-create step is locked so that two concurrent registrations for a new
                // id share one list, instead of one list replacing the other.
                synchronized (listenersById) {
                    list = (List) listenersById.get(aId);
                    if(list==null){
                        list = new CopyOnWriteArrayList();
                        listenersById.put(aId, list);                    
                    }
                }
                list.add(listener);
                log.info(new StringBuffer("register an EventListener: ").append(aId).toString()); //$NON-NLS-1$
               
            }
           
        }
        else{
            log.error("can't register an event listener without id"); //$NON-NLS-1$
        }
    }

}
