package com.melvitix.pe.common.util;

import com.melvitix.pe.core.PeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A wrapper for Java properties that wrap basics like reading the data from a file.
 * 
 */
public class FileProperties extends Properties
{
    private final static Log logger = LogFactory.getLog( FileProperties.class );

    public FileProperties()
    {
        super();
    }

    /**
     * Constructor that reads the properties into the class.
     * 
     * @param fileName
     *                name of the properties file.
     */
    public FileProperties( String fileName )
    {
        super();

        try
        {
            // The path resolves relative to the package of the runtime class unless it starts with
            // "/".
            InputStream in = getClass().getResourceAsStream( fileName );
            try
            {
                load( in );
            }
            finally
            {
                if( in != null )
                    in.close();
            }
        }
        catch ( Exception e )
        {
            // A missing resource leaves in null, so load throws. The error is only logged and the
            // object stays empty.
            if( logger.isErrorEnabled() )
            {
                logger.error( "Exception in FileProperties(String): " + e.toString() + " for filename=" + fileName );
            }
        }
    }

    /**
     * Constructor with one default properties set
     * 
     */
    public FileProperties( Properties defaults )
    {
        super( defaults );
    }

    /**
     * Load the content of the incoming stream onto the properties. Assume the content of the
     * incoming stream is in the simplest form of XML (Not using DTD). :Example: <properties> <key1>value1</key1> <key2>value2</key2> </properties>
     * 
     */
    public synchronized void loadXML( InputStream in ) throws IOException, PeException
    {
        if( in == null )
        {
            // The null check fails fast, before any parsing starts.
            throw new NullPointerException();
        }
        XMLUtils.load( this, in );
        return;
    }

    /**
     * Load the contents of the properties file passed in onto the object. Assumes the contents are in simple XML format.
     * 
     */
    public void loadXML( String fileName ) throws IOException, PeException
    {
        InputStream in = getClass().getResourceAsStream( fileName );
        
        // Load errors, including a missing resource, are logged and swallowed. Only closing the
        // stream can throw IOException out of this method.
        try
        {
            loadXML( in );
        }
        catch ( Exception e )
        {
            if( logger.isErrorEnabled() )
            {
                logger.error( "Exception in FileProperties(String): " + e.toString() + " for filename=" + fileName );
            }
        }
        finally
        {
            if( in != null )
                in.close();
        }
    }
}
