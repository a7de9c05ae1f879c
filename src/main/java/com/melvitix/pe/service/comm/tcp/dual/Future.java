/*
 * Holds the single outcome of one request: a waiting thread blocks in getResult while another
 * thread supplies a result, a failure or a cancellation. The first of setCompleted, setFailed or
 * cancel moves the state out of RUNNING, and later calls return without effect. The winning call,
 * and also a timed-out wait, calls the CompleteHandler. getResult then returns the result or
 * throws the matching runtime exception.
 */
package com.melvitix.pe.service.comm.tcp.dual;

public class Future {


    /**
     * State values are distinct bits, so ranOrCancelled can test two states with one mask.
     */
    private static final int RUNNING = 1;

    private static final int RAN = 2;

    private static final int CANCELLED = 4;

    public static class TimeoutException extends RuntimeException {

        private static final long serialVersionUID = -6863586788791456145L;

        TimeoutException(String msg) {
            super(msg);
        }
    }

    public static class CancellationException extends RuntimeException {

        private static final long serialVersionUID = 8097307780927378003L;

        CancellationException(String msg) {
            super(msg);
        }
    }

    public static class ExecutionException extends RuntimeException {

        private static final long serialVersionUID = -935804175467226233L;

        public ExecutionException(Throwable cause) {
            super(cause);
        }
    }

    public interface CompleteHandler {
        void complete();
    }

    /** The result to return from getResult() */
    private Object result;

    /** The exception to throw from getResult() */
    private Throwable exception;

    /**
     * The thread running the task. When nulled after set/cancel, this
     * indicates that the results are accessible.
     */
    private volatile Thread runner;

    private int state;

    private volatile CompleteHandler completeHandler;

    public Future(CompleteHandler completeHandler) {
        this.completeHandler = completeHandler;
        this.state = RUNNING;
        // The creating thread is recorded; isDone stays false until a completion, a failure or an
        // interrupting cancel clears it.
        this.runner = Thread.currentThread();
    }

    public synchronized boolean isCancelled() {
        return state == CANCELLED;
    }

    public synchronized boolean isDone() {
        // Done needs both a final state and a cleared runner.
        return ranOrCancelled() && runner == null;
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        synchronized (this) {
            if (ranOrCancelled()) {
                return false;
            }
            state = CANCELLED;
            if (mayInterruptIfRunning) {
                runner = null;
            }
            notifyAll();
        }
        // The handler runs outside this monitor here, but inside it in setCompleted and setFailed.
        done();
        return true;
    }

    public synchronized Object getResult() throws InterruptedException {
        return getResult(0L);
    }

    public synchronized Object getResult(long timeout) throws InterruptedException {
        waitFor(timeout);
        return getResult0();
    }

    protected void done() {
        if (completeHandler != null) {
            completeHandler.complete();
        }
    }

    private boolean ranOrCancelled() {
        // For example, RUNNING is 1 and 1 & (2|4) = 0, so only RAN or CANCELLED passes.
        return (state & (RAN | CANCELLED)) != 0;
    }

    public void setCompleted(Object result) {
        synchronized (this) {
            if (ranOrCancelled()) {
                return;
            }
            state = RAN;
            this.result = result;
            runner = null;
            // The key is freed before the waiter wakes, so it may send its next request with the
            // same key at once.
            done();
            notifyAll();
        }
    }

    public void setFailed(Throwable throwable) {
        synchronized (this) {
            if (ranOrCancelled()) {
                return;
            }
            state = RAN;
            exception = throwable;
            runner = null;
            // The key is freed before the waiter wakes, so it may send its next request with the
            // same key at once.
            done();
            notifyAll();
        }
    }

    private void waitFor(long timeoutInMillis) throws InterruptedException {
        if (timeoutInMillis < 0) {
            throw new IllegalArgumentException();
        }

        if (isDone()) {
            return;
        }

        long targetTime = System.currentTimeMillis() + timeoutInMillis;
        long timeLeft = timeoutInMillis;
        // Trace with 3000 ms: a wake at 1200 ms without completion leaves timeLeft at 1800, so it
        // waits again; at 3000 ms timeLeft is 0, the loop breaks, done() releases the request's
        // key and a TimeoutException is thrown.
        while (timeLeft >= 0L) {
            if (isDone()) {
                return;
            }
            // wait(0) waits until notified
            synchronized (this) {
                wait(timeLeft);
            }
            if (isDone()) {
                return;
            }
            timeLeft = targetTime - System.currentTimeMillis();
            if (timeLeft <= 0L) {
                break;
            }
        }

        done();
        throw new TimeoutException("future timeout");

    }

    private Object getResult0() {
        // Cancellation takes precedence over a stored exception, and an exception over a result.
        if (state == CANCELLED) {
            throw new CancellationException("future canceled");
        }
        if (exception != null) {
            throw new ExecutionException(exception);
        }
        return result;
    }

}
