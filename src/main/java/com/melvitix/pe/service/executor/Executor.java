/*
 * Runs submitted tasks under a settable name; start, shutdown and isAlive manage its lifecycle.
 */
package com.melvitix.pe.service.executor;

public interface Executor {

	public abstract void execute(Runnable task) throws InterruptedException ;

    public void setName(String name);

    public abstract void start();

    public abstract void shutdown() throws InterruptedException ;

	public abstract boolean isAlive(); 

}
