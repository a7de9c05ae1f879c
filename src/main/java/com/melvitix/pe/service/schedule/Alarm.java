package com.melvitix.pe.service.schedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A timer thread that rings keyed entries, each at the times of its cron expression or once at a
 * given time, by calling the entry's Trigger on the alarm thread.
 * <p>
 * Cron form: "sec min hour day month weekday [year]". Each field is a comma list of items:
 * <tt>*</tt>, a value, a range <tt>a-b</tt>, each optionally with a step <tt>/n</tt> (<tt>0/10</tt>
 * runs from 0 to the field's end). Day also takes <tt>L</tt> (last day of the month) and
 * <tt>nL</tt> (the n-th day counted back from the end, <tt>1L</tt> = <tt>L</tt>), also as range
 * ends (<tt>9L-L/2</tt>). Month takes JAN-DEC; weekday takes 0-7 (0 and 7 are Sunday) or SUN-SAT,
 * and <tt>d#n</tt> (the n-th weekday d of the month) or <tt>dL</tt> (the last one). A time matches
 * when every field matches, day and weekday both.
 * </p>
 */
public class Alarm {
    /**
     * When true, every parsed cron expression prints its fields to System.out.
     */
    public static boolean PARSING_DEBUG = false;

    private static final Log log = LogFactory.getLog( Alarm.class );

    private static final String[] MONTHS = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG",
            "SEP", "OCT", "NOV", "DEC" };

    private static final String[] WEEKDAYS = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

    private final boolean daemon;

    private final String name;

    private final int priority;

    private final Map entries = new HashMap();

    private volatile Thread thread;

    private volatile boolean stopped = true;

    public Alarm() {
        this( false, "Alarm", Thread.NORM_PRIORITY );
    }

    public Alarm( boolean daemon, String name, int priority ) {
        this.daemon = daemon;
        this.name = name;
        this.priority = priority;
    }

    /**
     * Called when an entry rings.
     */
    public interface Trigger {
        void onAlarm( Entry entry );
    }

    /**
     * One keyed schedule of the alarm. data is what the entry's source gave with it (the input of
     * the run).
     */
    public static class Entry {
        private final String key;

        private final Trigger trigger;

        private Cron cron;

        private String cronText;

        private int remaining = - 1;

        private long nextTime;

        private long lastAlarmTime;

        private int errorTotalCount;

        private Map data;

        Entry( String key, Trigger trigger ) {
            this.key = key;
            this.trigger = trigger;
        }

        public String getKey() {
            return key;
        }

        public long getLastAlarmTime() {
            return lastAlarmTime;
        }

        public synchronized void incErrorCount() {
            errorTotalCount++;
        }

        public synchronized int getErrorTotalCount() {
            return errorTotalCount;
        }

        public Map getData() {
            return data;
        }

        public void setData( Map data ) {
            this.data = data;
        }

        public String toString() {
            return key + "[" + ( cronText == null ? "once" : cronText ) + ", next="
                    + ( nextTime == 0 ? "none" : new java.sql.Timestamp( nextTime ).toString() )
                    + ( remaining >= 0 ? ", left=" + remaining : "" ) + "]";
        }
    }

    /**
     * Adds or replaces the entry of this key. It rings at the cron's times, not before start (if
     * given), and at most count times (if given).
     */
    public Entry addCron( String key, String cron, Trigger trigger, Date start, Integer count ) {
        Entry e = new Entry( key, trigger );
        e.cron = parse( cron );
        e.cronText = cron;
        if( count != null ) {
            e.remaining = count.intValue();
        }
        long from = System.currentTimeMillis();
        if( start != null && start.getTime() - 1 > from ) {
            from = start.getTime() - 1;
        }
        Date next = e.cron.next( new Date( from ) );
        e.nextTime = next == null ? 0 : next.getTime();
        put( e );
        return e;
    }

    /**
     * Adds or replaces the entry of this key; it rings once at the given time (at once if that is
     * past).
     */
    public Entry addOnce( String key, Date at, Trigger trigger ) {
        Entry e = new Entry( key, trigger );
        e.nextTime = at.getTime();
        e.remaining = 1;
        put( e );
        return e;
    }

    private synchronized void put( Entry e ) {
        entries.put( e.key, e );
        notifyAll();
    }

    public synchronized void clear() {
        entries.clear();
        notifyAll();
    }

    public synchronized void start() {
        if( ! stopped ) {
            return;
        }
        stopped = false;
        thread = new Thread( new Runnable() {
            public void run() {
                loop();
            }
        }, name );
        thread.setDaemon( daemon );
        thread.setPriority( priority );
        thread.start();
    }

    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    public boolean isStopped() {
        return stopped;
    }

    private void loop() {
        while( ! stopped && thread == Thread.currentThread() ) {
            List due = new ArrayList();
            synchronized( this ) {
                long now = System.currentTimeMillis();
                long wait = 0;
                for( Iterator it = entries.values().iterator(); it.hasNext(); ) {
                    Entry e = (Entry) it.next();
                    if( e.nextTime == 0 ) {
                        continue;
                    }
                    if( e.nextTime <= now ) {
                        due.add( e );
                    }
                    else if( wait == 0 || e.nextTime - now < wait ) {
                        wait = e.nextTime - now;
                    }
                }
                if( due.isEmpty() ) {
                    try {
                        wait( wait );
                    } catch( InterruptedException ex ) {
                        stopped = true;
                    }
                    continue;
                }
                for( int i = 0; i < due.size(); i++ ) {
                    advance( (Entry) due.get( i ) );
                }
            }
            for( int i = 0; i < due.size() && ! stopped && thread == Thread.currentThread(); i++ ) {
                Entry e = (Entry) due.get( i );
                try {
                    e.trigger.onAlarm( e );
                } catch( RuntimeException ex ) {
                    log.error( "alarm entry failed: " + e.key, ex );
                }
            }
        }
    }

    /**
     * Records the ring and moves the entry to its next time, or drops it when it has none left.
     */
    private void advance( Entry e ) {
        e.lastAlarmTime = e.nextTime;
        if( e.remaining > 0 ) {
            e.remaining--;
        }
        Date next = ( e.cron == null || e.remaining == 0 ) ? null : e.cron.next( new Date( e.lastAlarmTime ) );
        if( next == null ) {
            e.nextTime = 0;
            if( entries.get( e.key ) == e ) {
                entries.remove( e.key );
            }
        }
        else {
            e.nextTime = next.getTime();
        }
    }

    public synchronized String toString() {
        StringBuffer sb = new StringBuffer( "Alarm[" ).append( name ).append( stopped ? ", stopped" : "" )
                .append( "]" );
        for( Iterator it = entries.values().iterator(); it.hasNext(); ) {
            sb.append( "\n  " ).append( it.next() );
        }
        return sb.toString();
    }

    /**
     * The first time after from (to the second) that the cron expression gives, or null if none
     * within a hundred years.
     */
    public static Date nextRingAt( String cron, Date from ) {
        return parse( cron ).next( from );
    }

    static Cron parse( String cron ) {
        if( cron == null ) {
            throw new IllegalArgumentException( "cron expression is null" );
        }
        String[] f = cron.trim().split( "\\s+" );
        if( f.length != 6 && f.length != 7 ) {
            throw new IllegalArgumentException( "cron expression needs 6 or 7 fields: " + cron );
        }
        Cron c = new Cron();
        c.seconds = new Field( "second", f[ 0 ], 0, 59, null, false );
        c.minutes = new Field( "minute", f[ 1 ], 0, 59, null, false );
        c.hours = new Field( "hour", f[ 2 ], 0, 23, null, false );
        c.days = new Field( "day", f[ 3 ], 1, 31, null, true );
        c.months = new Field( "month", f[ 4 ], 1, 12, MONTHS, false );
        c.weekdays = new Field( "weekday", f[ 5 ], 0, 7, WEEKDAYS, false );
        c.years = new Field( "year", f.length == 7 ? f[ 6 ] : "*", 1970, 2199, null, false );
        if( PARSING_DEBUG ) {
            System.out.println( "cron '" + cron + "': " + c );
        }
        return c;
    }

    static class Cron {
        Field seconds, minutes, hours, days, months, weekdays, years;

        Date next( Date from ) {
            Calendar c = Calendar.getInstance();
            c.setTime( from );
            c.set( Calendar.MILLISECOND, 0 );
            c.add( Calendar.SECOND, 1 );
            int limit = c.get( Calendar.YEAR ) + 100;
            while( c.get( Calendar.YEAR ) <= limit ) {
                if( ! years.matches( c.get( Calendar.YEAR ), c ) ) {
                    c.add( Calendar.YEAR, 1 );
                    c.set( Calendar.MONTH, 0 );
                    c.set( Calendar.DAY_OF_MONTH, 1 );
                    startOfDay( c );
                }
                else if( ! months.matches( c.get( Calendar.MONTH ) + 1, c ) ) {
                    c.set( Calendar.DAY_OF_MONTH, 1 );
                    c.add( Calendar.MONTH, 1 );
                    startOfDay( c );
                }
                else if( ! days.matches( c.get( Calendar.DAY_OF_MONTH ), c )
                        || ! weekdays.matches( c.get( Calendar.DAY_OF_WEEK ) - 1, c ) ) {
                    c.add( Calendar.DAY_OF_MONTH, 1 );
                    startOfDay( c );
                }
                else if( ! hours.matches( c.get( Calendar.HOUR_OF_DAY ), c ) ) {
                    c.add( Calendar.HOUR_OF_DAY, 1 );
                    c.set( Calendar.MINUTE, 0 );
                    c.set( Calendar.SECOND, 0 );
                }
                else if( ! minutes.matches( c.get( Calendar.MINUTE ), c ) ) {
                    c.add( Calendar.MINUTE, 1 );
                    c.set( Calendar.SECOND, 0 );
                }
                else if( ! seconds.matches( c.get( Calendar.SECOND ), c ) ) {
                    c.add( Calendar.SECOND, 1 );
                }
                else {
                    return c.getTime();
                }
            }
            return null;
        }

        private static void startOfDay( Calendar c ) {
            c.set( Calendar.HOUR_OF_DAY, 0 );
            c.set( Calendar.MINUTE, 0 );
            c.set( Calendar.SECOND, 0 );
        }

        public String toString() {
            return seconds + " " + minutes + " " + hours + " " + days + " " + months + " " + weekdays
                    + " " + years;
        }
    }

    /**
     * One cron field: a list of items, each a range with a step; day ends may count from the
     * month's end, weekday items may ask for the n-th (or last) of the month.
     */
    static class Field {
        final String name;

        final List items = new ArrayList();

        final boolean sunday7;

        Field( String name, String text, int min, int max, String[] names, boolean day ) {
            this.name = name;
            this.sunday7 = names == WEEKDAYS;
            String[] parts = text.toUpperCase().split( "," );
            for( int i = 0; i < parts.length; i++ ) {
                items.add( parseItem( parts[ i ], min, max, names, day, text ) );
            }
        }

        private int[] parseItem( String s, int min, int max, String[] names, boolean day, String text ) {
            // item: from, fromFromEnd, to, toFromEnd, step, nth (0 none, -1 last)
            int[] it = new int[] { min, 0, max, 0, 1, 0 };
            try {
                int slash = s.indexOf( '/' );
                if( slash >= 0 ) {
                    it[ 4 ] = Integer.parseInt( s.substring( slash + 1 ) );
                    s = s.substring( 0, slash );
                    if( it[ 4 ] < 1 ) {
                        throw new IllegalArgumentException();
                    }
                }
                int hash = s.indexOf( '#' );
                if( ! day && hash > 0 ) {
                    it[ 5 ] = Integer.parseInt( s.substring( hash + 1 ) );
                    s = s.substring( 0, hash );
                }
                else if( ! day && names == WEEKDAYS && s.length() > 1 && s.endsWith( "L" ) ) {
                    it[ 5 ] = - 1;
                    s = s.substring( 0, s.length() - 1 );
                }
                if( ! s.equals( "*" ) && ! s.equals( "?" ) ) {
                    int dash = s.indexOf( '-', 1 );
                    String a = dash > 0 ? s.substring( 0, dash ) : s;
                    value( a, it, 0, min, max, names, day );
                    if( dash > 0 ) {
                        value( s.substring( dash + 1 ), it, 2, min, max, names, day );
                        // a range may not run backwards (nL counts back from the month's end)
                        if( it[ 1 ] == it[ 3 ] && ( it[ 1 ] == 0 ? it[ 0 ] > it[ 2 ] : it[ 0 ] < it[ 2 ] ) ) {
                            throw new IllegalArgumentException();
                        }
                    }
                    else if( slash < 0 ) {
                        it[ 2 ] = it[ 0 ];
                        it[ 3 ] = it[ 1 ];
                    }
                }
            } catch( IllegalArgumentException e ) {
                throw new IllegalArgumentException( "invalid " + name + " field '" + text + "'" );
            }
            return it;
        }

        private void value( String v, int[] it, int at, int min, int max, String[] names, boolean day ) {
            if( day && v.endsWith( "L" ) ) {
                it[ at ] = v.length() == 1 ? 1 : Integer.parseInt( v.substring( 0, v.length() - 1 ) );
                it[ at + 1 ] = 1;
                return;
            }
            int n = - 1;
            if( names != null ) {
                for( int i = 0; i < names.length; i++ ) {
                    if( names[ i ].equals( v ) ) {
                        n = i + min;
                    }
                }
            }
            if( n < 0 ) {
                n = Integer.parseInt( v );
            }
            if( n < min || n > max ) {
                throw new IllegalArgumentException();
            }
            it[ at ] = n;
        }

        boolean matches( int value, Calendar c ) {
            int last = c.getActualMaximum( Calendar.DAY_OF_MONTH );
            int day = c.get( Calendar.DAY_OF_MONTH );
            for( int i = 0; i < items.size(); i++ ) {
                int[] it = (int[]) items.get( i );
                int from = it[ 1 ] == 1 ? last - it[ 0 ] + 1 : it[ 0 ];
                int to = it[ 3 ] == 1 ? last - it[ 2 ] + 1 : it[ 2 ];
                // Sunday is 0 and may be written as 7
                int v = ( value == 0 && sunday7 && to == 7 && ! ( from == 0 ) ) ? 7 : value;
                if( v < from || v > to || ( v - from ) % it[ 4 ] != 0 ) {
                    continue;
                }
                if( it[ 5 ] > 0 && ( day - 1 ) / 7 + 1 != it[ 5 ] ) {
                    continue;
                }
                if( it[ 5 ] < 0 && day + 7 <= last ) {
                    continue;
                }
                return true;
            }
            return false;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer( name ).append( "{" );
            for( int i = 0; i < items.size(); i++ ) {
                int[] it = (int[]) items.get( i );
                sb.append( i > 0 ? "," : "" ).append( it[ 0 ] ).append( it[ 1 ] == 1 ? "L" : "" ).append( "-" )
                        .append( it[ 2 ] ).append( it[ 3 ] == 1 ? "L" : "" ).append( "/" ).append( it[ 4 ] );
                if( it[ 5 ] != 0 ) {
                    sb.append( it[ 5 ] > 0 ? "#" + it[ 5 ] : "L" );
                }
            }
            return sb.append( "}" ).toString();
        }
    }
}
