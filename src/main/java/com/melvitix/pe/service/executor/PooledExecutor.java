package com.melvitix.pe.service.executor;

import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;

/**
 * Executor over the concurrent library's pooled executor; pool sizes, keep-alive time and the
 * blocked-execution policy are set through its own setters.
 */
public class PooledExecutor extends EDU.oswego.cs.dl.util.concurrent.PooledExecutor implements Executor {

    private String name = "PooledExecutor";

    private boolean alive;

    private int threadCount;

    public PooledExecutor() {
        setThreadFactory(new ThreadFactory() {
            public Thread newThread(Runnable command) {
                synchronized (PooledExecutor.this) {
                    return new Thread(command, name + "-" + (++threadCount));
                }
            }
        });
    }

    public void setName(String name) {
        this.name = name;
    }

    public synchronized void start() {
        alive = true;
    }

    /**
     * Interrupts the pool's threads (idle ones end at once, a running task goes on unless it
     * reacts to the interrupt) and waits for them to end.
     */
    public void shutdown() throws InterruptedException {
        synchronized (this) {
            if (!alive) return;
            alive = false;
        }
        shutdownNow();
        awaitTerminationAfterShutdown();
    }

    public synchronized boolean isAlive() {
        return alive;
    }

    public String toString() {
        return name;
    }
}
