/*
 * Reads license descriptor files from the classpath when its single instance is created, logs each
 * license, and reports licenses that have not started, have expired or end within ten days. init
 * parses each file as a fixed sequence of lines into a License record, keeps every record in a
 * list and remembers the one that ends earliest. notifyLicense rechecks only that earliest
 * license. Whether it runs each check depends on a counter being a multiple of five or of one
 * hundred.
 */
package com.melvitix.pe.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 检查有效期的工具类.
 * 
 */
public class LicenseNotifier
{
    private static Log logger = LogFactory.getLog( LicenseNotifier.class );
    /**
     * One day in milliseconds, 86,400,000, which still fits in an int.
     */
    private final static int DAY = 24 * 60 * 60 * 1000;
    
    /**
     * Created eagerly, so the license files are read and checked as soon as the class is
     * initialized.
     */
    public static final LicenseNotifier INSTANCE = new LicenseNotifier();

    class License
    {

        String subject;
        String specification;
        String customer;
        String systems;
        java.util.Date startTime;
        java.util.Date endTime;
        String ips;
        String modules;
        String signature;

        /**
         * Fixed banner text placed at the top of the printed summary.
         */
        String description = "\n"
                + "PowerEngine V6.0 Copyright 2004-2009 Acme Software Ltd. \n"
                + "All rights reserved. ACME PROPRIETARY/CONFIDENTIAL. Use is subject to \n"
                + "license terms.\n";

        String display;

        boolean showSignature;
        
        public String toString()
        {
            // The summary is built once and cached in display, so field changes made afterwards do
            // not show in it.
            if( display == null )
            {
                display = "\n########################################################################";
                display += ( description + "\n" );
                display += ( "        Subject: " + subject + "\n" );
                display += ( "  Specification: " + specification + "\n" );
                display += ( "       Customer: " + customer + "\n" );
                display += ( "        Systems: " + systems + "\n" );
                display += ( "     Start Time: " + startTime + "\n" );
                display += ( "       End Time: " + endTime + "\n" );
                display += ( "            IPs: " + ips + "\n" );
                display += ( "        Modules: " + modules + "\n" );
                // The signature is masked as dots unless showSignature is true.
                display += ( "      Signature: "
                        + ( showSignature ? signature : "......" ) + "\n" );
            }
            return display;
        }
    }

    /**
     * Resource names looked up from the root of the classpath through the class loader; each file
     * holds one license.
     */
    String files[] = { "core.lic", "transformer.lic" };
    List licenses = new ArrayList();

    private LicenseNotifier()
    {
        init();
    }

    private String readLine( BufferedReader reader )
    {
        try
        {
            return reader.readLine();
        }
        catch ( IOException e )
        {
            // An I/O failure becomes an unchecked IllegalAccessError with the IOException as its
            // cause, so init needs no checked exception handling; at end of input readLine returns
            // null instead.
            Error error = new IllegalAccessError();
            error.initCause( e );
            throw error;
        }
    }

    synchronized void init()
    {
        for ( int i = 0; i < files.length; i++ )
        {
            InputStream in = LicenseNotifier.class.getClassLoader()
                    .getResourceAsStream( files[ i ] );

            // A missing file is logged as an error with a stack trace and skipped, and the
            // remaining files are still read.
            if( in == null )
            {
                logger.error( "No lic file found: " + files[ i ],
                        new IllegalAccessError( "no license " + files[ i ] ) );

                continue;
            }

            BufferedReader reader = new BufferedReader( new InputStreamReader(
                    in ) );
            // Lines are read in fixed order: subject, specification, customer, date, systems, IPs,
            // modules and signature.
            License lic = new License();
            lic.subject = readLine( reader );
            lic.specification = readLine( reader );
            lic.customer = readLine( reader );

            // date line: "[start]:end" or just "end"
            String date = readLine( reader );
            int index = -1;
            // java.sql.Date.valueOf needs yyyy-mm-dd text and throws IllegalArgumentException
            // otherwise. For ": end" the empty part before the colon leaves startTime null, so
            // only endTime is set.
            if( ( index = date.indexOf( ':' ) ) != -1 )
            {
                String date0 = date.substring( 0, index ).trim();
                String date1 = date.substring( index + 1 ).trim();
                if( date0.length() > 0 )
                {
                    lic.startTime = java.sql.Date.valueOf( date0 );
                }
                lic.endTime = java.sql.Date.valueOf( date1 );
            }
            else
            {
                lic.endTime = java.sql.Date.valueOf( date.trim() );
            }
            lic.systems = readLine( reader );
            lic.ips = readLine( reader );
            lic.modules = readLine( reader );
            lic.signature = readLine( reader );

            licenses.add( lic );
            // Tracks the license that ends first across the files; if the current pick has no end
            // time, the next license read replaces it.
            if( earlyLicense == null || earlyLicense.endTime == null )
            {
                earlyLicense = lic;
            }
            else
            {
                if( lic.endTime != null && lic.endTime.before( earlyLicense.endTime ) )
                {
                    earlyLicense = lic;
                }
            }

            logger.info( lic );
            // The near-expiry warning is skipped for a license already reported as not yet started
            // or expired.
            if( !checkExpired( lic ) )
            {
                checkWillExpire( lic, willExpireNotifyDayBefore );
            }
        }
    }

    private boolean checkExpired( License lic )
    {
        long now = System.currentTimeMillis();

        // A start time in the future is reported the same way as a past end time; both are
        // compared with the current clock in milliseconds.
        if( lic.startTime != null && lic.startTime.getTime() > now )
        {
            if( logger.isErrorEnabled() )
            {
                logger.error( "###### license '" + lic.subject + "' is too early to be effective: "
                        + lic.startTime );
            }
            return true;
        }
        if( lic.endTime != null && lic.endTime.getTime() < now )
        {
            if( logger.isErrorEnabled() )
            {
                logger.error( "###### license '" + lic.subject + "' is expired: " + lic.endTime );
            }
            return true;
        }
        return false;
    }

    private void checkWillExpire( License lic, int days )
    {
        long now = System.currentTimeMillis();

        // check end time and will expire or not.
        if( lic.endTime != null )
        {
            long diff = lic.endTime.getTime() - now;
            // Remaining time is rounded up to whole days: 36 hours gives 1 + 1 = 2 days, and
            // exactly 72 hours gives 3.
            int d = ( int ) ( diff / DAY + ( diff % DAY == 0 ? 0 : 1 ) );
            if( d <= days )
            {
                logger.warn( "###### license '" + lic.subject + "' will expire in " + d + " days." );
            }
        }
    }

    // 5 times
    private int expiredNotifyFrequency = 5;
    // 100 times
    private int willExpireNotifyFrequency = 100;
    /**
     * Warn when the end time is this many days away or fewer.
     */
    private int willExpireNotifyDayBefore = 10;
    License earlyLicense;
    
    private int count;

    public void notifyLicense()
    {
        // Nothing is checked while count is zero. Otherwise, count 5 runs only the expiry check,
        // and count 100 runs both checks, with the near-expiry one running only if the first
        // reported nothing.
        if( count == 0)
            return;
        
        boolean expired = false;
        if( ( count % expiredNotifyFrequency ) == 0 )
        {
            expired = checkExpired( earlyLicense );
        }
        if( !expired )
        {
            if( ( count % willExpireNotifyFrequency ) == 0 )
            {
                checkWillExpire( earlyLicense, willExpireNotifyDayBefore );
            }
        }
        
        // Only the increment is done under the instance lock.
        synchronized( this )
        {
            count++;
        }
    }

    public static void main( String[] args )
    {
        // Referencing INSTANCE initializes the class, which reads and logs every license file
        // before this call runs.
        LicenseNotifier.INSTANCE.notifyLicense();
    }
}
