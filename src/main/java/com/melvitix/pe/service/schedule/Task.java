/*
 * TimerTask that runs one configured transaction each time a Timer fires it. The data map's
 * "transactionId" entry names the transaction, and the map is wrapped in a ScheduleContext for the
 * CoreController. A PeException is logged, not thrown. The delay, period, daemon and timer fields
 * are only stored, and no code in this class reads them.
 */
package com.melvitix.pe.service.schedule;

import com.melvitix.pe.core.CoreController;
import com.melvitix.pe.core.PeException;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Task extends TimerTask {

    private String name;

    private long delay;

    private long period;

    private Map data;

    private CoreController coreController;

    private Log log = LogFactory.getLog(this.getClass());

    Timer timer;

    boolean daemon = false;

    public void run() {
        runTask();
    }

    private void runTask() {
        Map dataMap = this.data;
        // A missing key gives a null transaction id; a null data map fails here with
        // NullPointerException.
        String taskName = (String) data.get("transactionId");
        ScheduleContext context = new ScheduleContext(taskName, data);
        try {
            // Other runtime exceptions escape run and, by Timer's contract, end the thread of the
            // Timer running this task.
            coreController.execute(context);
        } catch (PeException e) {
            log.error("coreController exception", e);
        }
    }

    public long getDelay() {
        return delay;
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
