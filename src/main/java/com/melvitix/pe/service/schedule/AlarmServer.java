/*
 * Runs a scheduling service that feeds alarm firings into CoreController. start builds an Alarm,
 * fills it through the Loader with handleTrigger as the trigger for every row, and can add a cron
 * entry that re-runs the loader, then starts the alarm. When an entry fires, handleTrigger runs
 * handle on the Executor if one is set, or else on the firing thread. handle lets only one run of
 * an entry proceed at a time through a counted per-entry monitor in entryLocks. It asks the
 * Listener for an input map, builds a ScheduleContext from the trans-code field, executes it and
 * reports the outcome back to the Listener. Setters are meant to be called before start.
 */
package com.melvitix.pe.service.schedule;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.CoreController;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.service.comm.Server;
import com.melvitix.pe.service.executor.Executor;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlarmServer implements Server {
    private String name = "Alarm";

    private boolean daemon = false;

    private int threadPriority = Thread.NORM_PRIORITY;

    private Loader alarmLoader;

    private String cronOfLoader;

    private String transCodeFieldName = "transCode";

    private CoreController coreController;

    private Executor executor;

    private Listener alarmListener;

    private Log log = LogFactory.getLog( getClass() );

    private Alarm alarm;

    /**
     * Returns the shared one-element array for this entry, creating it on first use and counting
     * one more holder. The method is synchronized on the server so lookup, creation and increment
     * cannot interleave with unlock. Example: two overlapping fires of one entry both get the same
     * array with count 2, and the second waits in handle's synchronized block until the first
     * leaves.
     */
    private synchronized Object lock( Alarm.Entry entry ) {
        int[] l = (int[]) entryLocks.get( entry );
        if( l == null ) {
            l = new int[1];
            entryLocks.put( entry, l );
        }
        l[0]++;
        return l;
    }

    /**
     * Drops the monitor once no run holds or waits on it, so the map does not keep entries that
     * have finished.
     */
    private synchronized void unlock( Alarm.Entry entry ) {
        int[] l = (int[]) entryLocks.get( entry );
        // Example: a count of 2 drops to 1 and the holder stays for the waiting run; a count of 1
        // drops to 0 and the holder is removed, so the next fire creates a fresh one.
        if( l != null && --l[0] <= 0 ) {
            entryLocks.remove( entry );
        }
    }

    /**
     * Keys are Alarm.Entry objects; each value is an int[1] that serves both as the monitor for
     * that entry and as the count of runs holding or waiting on it. It is only touched inside the
     * synchronized lock and unlock.
     */
    private Map entryLocks = new HashMap();

    public void setName( String serverName ) {
        this.name = serverName;
    }

    public void setDaemon( boolean daemonMode ) {
        this.daemon = daemonMode;
    }

    public void setThreadPriority( int threadPriority ) {
        this.threadPriority = threadPriority;
    }

    /**
     * set the <tt>Loader</tt> object which will use to make rows into Alarm.
     * 
     * @param loader
     */
    public void setAlarmLoader( Loader loader ) {
        this.alarmLoader = loader;
    }

    public void setCronOfLoader( String cron ) {
        this.cronOfLoader = cron;
    }

    public void setAlarmListener( Listener listener ) {
        this.alarmListener = listener;
    }

    public void setTransCodeFieldName( String nameOfTransCode ) {
        this.transCodeFieldName = nameOfTransCode;
    }

    /**
     * @param controller The coreController to set.
     */
    public void setCoreController( CoreController controller ) {
        this.coreController = controller;
    }

    public void setExecutor( Executor exec ) {
        this.executor = exec;
    }

    /**
     * Does nothing while an alarm exists, so a repeated call keeps the running one. The entries
     * are loaded before alarm.start, so they are already present when the alarm begins.
     */
    public void start() {
        if( alarm == null ) {
            alarm = new Alarm( daemon, name, threadPriority );
            load();
            if( cronOfLoader != null ) {
                // The loader entry reuses loaderTrigger, so each cron firing calls load again on
                // the current alarm and adds the rows again with handleTrigger.
                alarm.addCron( name + "Loader", cronOfLoader, loaderTrigger, null, null );
            }
            alarm.start();
            log.info( "Started Alarm... " + this );
        }
    }

    /**
     * Unlike start, this always replaces the alarm; the old one is stopped and cleared first so
     * its entries no longer fire.
     */
    public void restart() {
        if( alarm != null ) {
            alarm.stop();
            alarm.clear();
        }
        alarm = new Alarm( daemon, name, threadPriority );
        load();
        if( cronOfLoader != null ) {
            alarm.addCron( name + "Loader", cronOfLoader, loaderTrigger, null, null );
        }
        alarm.start();
        log.info( "re-Started Alarm... " + this );
    }

    public void shutdown() {
        if( alarm != null ) {
            alarm.stop();
            alarm.clear();
            alarm = null;
            log.info( "Stopped Alarm... " + this );
            // The executor is only shut down when an alarm existed. It is then set to null, so
            // after a later start, handleTrigger runs handle on the firing thread.
            if( executor != null && executor.isAlive() ) {
                try {
                    executor.shutdown();
                    log.info( "Stopped thread executor!" );
                } catch( InterruptedException e ) {
                    log.error( "close executor", e );
                    // Restores the interrupt flag so the caller can still see the interruption.
                    Thread.currentThread().interrupt();
                }
                executor = null;
            }
        }
    }

    public boolean isAlive() {
        return alarm != null && ! alarm.isStopped();
    }

    Alarm.Trigger loaderTrigger = new Alarm.Trigger() {
        public void onAlarm( Alarm.Entry entry ) {
            load();
        }
    };

    protected void load() {
        if( alarmLoader == null ) {
            throw new IllegalArgumentException( "alarmLoader is undefined." );
        }
        // The loader receives handleTrigger as the trigger for the rows it adds, so each loaded
        // entry reaches handle when it fires.
        alarmLoader.load( alarm, handleTrigger );
    }

    Alarm.Trigger handleTrigger = new Alarm.Trigger() {
        public void onAlarm( final Alarm.Entry entry ) {
            // With an executor, the trigger returns once the task is handed over; without one,
            // handle runs inline and holds the firing thread for the whole job.
            if( executor != null ) {
                try {
                    executor.execute( new Runnable() {
                        public void run() {
                            handle( entry );
                        }
                    } );
                } catch( InterruptedException e ) {
                    // onAlarm declares no checked exceptions, so the interruption is rethrown
                    // unchecked with the original kept as its cause.
                    IllegalStateException ie = new IllegalStateException();
                    ie.initCause( e );
                    throw ie;
                }
            }
            else {
                handle( entry );
            }
        }
    };

    protected void handle( Alarm.Entry entry ) {
        // The count is raised before waiting on the monitor, and unlock is in the outer finally,
        // so the count drops even when handle throws or returns early.
        Object lock = lock( entry );
        try {
            synchronized( lock ) {
                if( coreController == null ) {
                    throw new IllegalArgumentException( "coreController is undefined." );
                }
                Map input = alarmListener.beforeHandle( entry, transCodeFieldName );
                // A null map from beforeHandle skips this run with a warning, and afterHandle is
                // not called.
                if( input == null ) {
                    log.warn( "alarm entry exec was cancel: " + entry.getKey() );
                    return;
                }
                String id = (String) input.get( transCodeFieldName );
                if( id == null ) {
                    throw new IllegalArgumentException( "no '" + transCodeFieldName
                            + "' found, make sure fieldname is correct." );
                }

                Context context = new ScheduleContext( id, input );

                // t stays null on success; any throwable from execute is recorded, counted on the
                // entry and logged, but not rethrown.
                Throwable t = null;
                try {
                    coreController.execute( context );
                } catch( PeException e ) {
                    t = e;
                    entry.incErrorCount();
                    log.error( "coreController exception", e );
                } catch( Throwable t1 ) {
                    t = t1;
                    entry.incErrorCount();
                    log.error( "coreController exception", t1 );
                } finally {
                    // Runs in finally, so the listener sees every outcome while this entry's
                    // monitor is still held.
                    alarmListener.afterHandle( entry, t );
                }

            }
        } finally {
            unlock( entry );
        }
    }

    /**
     * Implementations add their entries to the given alarm with runner as each entry's trigger.
     */
    public interface Loader {
        public void load( Alarm alarm, Alarm.Trigger runner );
    }

    public interface Listener {
        /**
         * 在执行前调用。实现应该通过返回的Map中，receive中取到的transCode值确定要执行的 后续Flow。
         * <p>
         * 另外，还可以检查receive信息，决定不执行。此时只需返回null即可。
         * </p>
         * 
         * @param entry
         * @return
         */
        public Map beforeHandle( Alarm.Entry entry, String transCodeFieldName );

        /**
         * coreController执行完毕<b>或抛出异常后</b>调用。实现应该检查entry的errorTotalCount值，决定是否重新执行。
         * <p>
         * 如果coreController抛出异常，t为其异常实例，否则为null
         * </p>
         * 
         * @param entry
         * @param t
         */
        public void afterHandle( Alarm.Entry entry, Throwable t );
    }
}
