package com.melvitix.pe.service.schedule;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The AlarmServer listener: a run's input is a copy of the entry's data (an entry without data is
 * not run); a failed run is logged with the entry's error total.
 */
public class DataAlarmListener implements AlarmServer.Listener {
    private Log log = LogFactory.getLog( getClass() );

    public Map beforeHandle( Alarm.Entry entry, String transCodeFieldName ) {
        return entry.getData() == null ? null : new HashMap( entry.getData() );
    }

    public void afterHandle( Alarm.Entry entry, Throwable t ) {
        if( t != null ) {
            log.warn( "alarm entry " + entry.getKey() + " failed, errors so far: " + entry.getErrorTotalCount() );
        }
        else if( log.isDebugEnabled() ) {
            log.debug( "alarm entry " + entry.getKey() + " done" );
        }
    }
}
