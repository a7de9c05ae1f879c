/*
 * Manual driver for Alarm, started from main. test1 only prints computed ring times for several
 * expressions, while test0 exercises a running alarm with live triggers.
 */
package com.melvitix.pe.service.schedule;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public class TestAlarm {
    /**
     * @param args
     * @throws Exception
     */
    public static void main( String[] args ) throws Exception {
        test1();
    }

    /**
     * Builds a default Alarm whose trigger prints each firing's last alarm time from a new thread,
     * so onAlarm returns without waiting for the print or the short sleep. It adds a one-shot
     * entry one second ahead and two cron entries, starts the alarm, then re-adds the key testOnly
     * with other expressions and arguments at intervals and prints the alarm after each change.
     */
    static void test0() throws Exception {

        Calendar c1 = Calendar.getInstance();
        // The clone carries c1's time, so both printed millisecond values are equal even though
        // the sleep lies between them.
        Calendar c2 = (Calendar) c1.clone();

        System.out.println( c1.getTimeInMillis() );

        Thread.sleep( 200 );
        System.out.println( c2.getTimeInMillis() );

        final Alarm alarm = new Alarm();

        Alarm.Trigger tt = new Alarm.Trigger() {
            public void onAlarm( final Alarm.Entry e ) {
                Thread t = new Thread() {
                    public void run() {
                        System.out.println( "fire: " + new Timestamp( e.getLastAlarmTime() ) );
                        try {
                            Thread.sleep( 50 );
                        } catch( Exception ex ) {}
                    }
                };
                t.start();
            }
        };
        alarm.addOnce( "once", new Timestamp( System.currentTimeMillis() + 1000 ), tt );

        alarm.addCron( "testOnly", "0/10 * * * * *", tt, Timestamp.valueOf( "2009-09-26 14:55:00.0" ),
                null );
        alarm.addCron( "testOnly1", "0/10 * * * * *", tt, Timestamp.valueOf( "2009-09-26 14:53:00.0" ),
                null );
        System.out.println( alarm );
        alarm.start();
        Thread.sleep( 250000 );
        alarm.addCron( "testOnly", "0/5 * * * * *", tt, Timestamp.valueOf( "2009-09-26 14:59:00.0" ),
                null );
        System.out.println( alarm );
        Thread.sleep( 10000 );
        alarm.addCron( "testOnly", "0/1 * * * * *", tt, null, 2 );
        System.out.println( alarm );
        Thread.sleep( 10000 );
        alarm.addCron( "testOnly", "0/5 * * * * *", tt, null, null );
        System.out.println( alarm );
        Thread.sleep( 10000 );
        alarm.addCron( "testOnly", "0/15 * * * * *", tt, null, null );
        System.out.println( alarm );

    }

    /**
     * Each result is fed back as the next starting point, so this prints 90 successive ring times
     * for one expression.
     */
    static void testNext( String expr ) {
        Date d = new Date();
        for( int i = 0; i < 90; i++ )
            System.out.println( d = Alarm.nextRingAt( expr, d ) );
    }

    static void test1() {

        // The parsing debug flag is turned on before any expression is computed.
        Alarm.PARSING_DEBUG = true;
        testNext( "0 48 15 * * 1,4,2,5,3 *" );
        testNext( "0 46 15 */2 * *" );
        testNext( "0 46 15 1-9/2 * *" );
        testNext( "0 46 15 9L-L/2 * *" );
        testNext( "0 46 15 1-9/2,9L-L/2 * *" );
        testNext( "0 53 15 7,8,9 * WED" );
        testNext( "0 2 16 * * 2,3" );
        testNext( "0 18 17 * 8,9,10 3#1" );
    }
}
