/*
 * Server that, once started, runs one configured transaction on a java.util.Timer at a fixed rate:
 * first after delay milliseconds, then every period milliseconds. Each run takes the transaction
 * id from the data map's "transactionId" entry, wraps the map in a ScheduleContext and hands it to
 * the CoreController. A PeException is logged and the timer keeps running. shutdown cancels the
 * timer that start created, so start must come first.
 */
package com.melvitix.pe.service.schedule;

import com.melvitix.pe.core.CoreController;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.service.comm.Server;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MultiTaskTimerServer implements Server {

    private String name;

    private long delay;

    private long period;

    private Map data;

    private CoreController coreController;

    private Log log = LogFactory.getLog(this.getClass());

    Timer timer;

    boolean daemon = false;

    public void start() {
        // The daemon flag must be set before start; a daemon timer thread does not keep the JVM
        // alive.
        timer = new Timer(daemon);
        TimerTask task = new TimerTask() {
            public void run() {
                runTask();
            }
        };
        // Timer rejects a negative delay, or a period of zero or less, with
        // IllegalArgumentException.
        timer.scheduleAtFixedRate(task, delay, period);
        log.info("Started... " + this);
    }

    private void runTask() {
        execute();
    }

    private void execute() {
        Map dataMap = this.data;
        String taskName = (String) data.get("transactionId");
        ScheduleContext context = new ScheduleContext(taskName, data);
        try {
            // Any other runtime exception escapes run and, by Timer's contract, ends the timer
            // thread, which stops all later runs.
            coreController.execute(context);
        } catch (PeException e) {
            log.error("coreController exception", e);
        }
    }

    public void restart() {
    }

    public void shutdown() {
        // A cancelled Timer cannot be rescheduled, so start builds a new one each time.
        timer.cancel();
        log.info("Stopped... " + this);
    }

    public boolean isAlive() {
        // Reports alive whatever state the timer is in.
        return true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDelay() {
        return delay;
    }

    public boolean isDaemon() {
        return daemon;
    }

    public long getPeriod() {
        return period;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setDaemon(boolean daemon) {
        this.daemon = daemon;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public Map getData() {
        return data;
    }

    public void setData(Map data) {
        this.data = data;
    }

    public CoreController getCoreController() {
        return coreController;
    }

    public void setCoreController(CoreController coreController) {
        this.coreController = coreController;
    }
}
