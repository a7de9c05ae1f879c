/*
 * Stands in for a remote transport by answering each request from local files chosen by a
 * transaction id read from the request. A Map request is used as it is. A byte request is first
 * parsed, either by parser or by the transformer named parseName. The id is read under keyName and
 * rejected if the file built from it would resolve outside path, or outside xmlPath. The reply is
 * either the XML file parsed by xmlStreamParser or the raw bytes of path+id. With cache on, which
 * is the default, replies are kept per id. When debug is on, which is also the default, requests
 * and replies are written beside the files with .snd and .rcv suffixes.
 */
package com.melvitix.pe.service.comm;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.Parser;
import com.melvitix.pe.transform.TransformerFactory;
import com.melvitix.pe.transform.stream.xml.XmlStreamParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimTransport implements Transport
{

    /* (non-Javadoc)
     * @see com.melvitix.pe.service.comm.Transport#submit(java.lang.Object)
     */
    public Object submit( Object input ) throws CommunicationException
    {
        // Declared outside the try so the finally block can name the request dump after it.
        String transactionId = null;
        try
        {

            Map inputMap = null;
            if ( input instanceof Map )
            {
                inputMap = ( Map ) input;
                if ( log.isDebugEnabled() )
                    log.debug( new StringBuffer( "input:" ).append( inputMap ).toString() );
            }
            else
            {
                ByteArrayInputStream temp_bais = new ByteArrayInputStream( ( ( byte[] ) input ) );
                // A configured parser takes precedence over transformerFactory and parseName. When
                // neither is set, the runtime exception is wrapped into a CommunicationException
                // by the catch below.
                if ( parser != null )
                    inputMap = ( Map ) parser.parse( temp_bais, null );
                else if ( transformerFactory != null && parseName != null )
                    inputMap = ( Map ) transformerFactory.getTransformer( parseName ).parse(
                        temp_bais, null );
                else
                    throw new PeRuntimeException(
                        "pls_config_transformerFactory and parseName, or parser" );

                if ( log.isDebugEnabled() )
                    log.debug( new StringBuffer( "input:" ).append( inputMap ).toString() );
            }
            // The value under keyName must be a String. Any other type causes a
            // ClassCastException, which is wrapped below.
            transactionId = ( String ) ( inputMap ).get( this.keyName );

            if ( log.isDebugEnabled() )
                log.debug( new StringBuffer( "transactionId:" ).append( transactionId ).toString() );

            // A null id skips the check. String concatenation then puts the text "null" into the
            // file names below. The XML directory is checked only when xmlStreamParser is set,
            // because only then is xmlPath used.
            if ( transactionId != null
                && ( !staysInside( path, transactionId )
                    || ( xmlStreamParser != null && !staysInside( xmlPath, transactionId + ".xml" ) ) ) )
                throw new CommunicationException( "invalid_transactionId:" + transactionId );

            Object output;
            // Without the cache, every call reads the file again, so edits to the file show up on
            // the next request.
            if ( cache != true )
            {
                InputStream is;
                if ( xmlStreamParser != null )
                {
                    // No separator is added between the directory and the id, so xmlPath and path
                    // must end with one.
                    output = xmlStreamParser.parse( xmlPath + transactionId + ".xml", null );
                    if ( output == null )
                        throw new CommunicationException( "cannot_find_xml_for:" + xmlPath + transactionId
                            + ".xml" );
                }
                else
                {
                    is = new FileInputStream( path + transactionId );
                    // The buffer is sized from available(), which is taken as the file length.
                    output = new byte[is.available()];
                    is.read( ( byte[] ) output );
                    is.close();
                }
                if ( log.isDebugEnabled() )
                    log.debug( new StringBuffer( "output:" ).append( output ).toString() );
                if ( transactionId != null )
                    dump( path + transactionId + ".rcv", output );
                else
                    dump( path + "empty" + ".rcv", output );
                return output;
            }
            else
            {
                // Holding the map's lock makes concurrent first requests for the same id load the
                // file once. Every later caller gets the same stored object.
                synchronized ( cacheMap )
                {
                    Object tmp1 = cacheMap.get( transactionId );
                    if ( tmp1 == null )
                    {
                        InputStream is;
                        if ( xmlStreamParser != null )
                        {
                            tmp1 = xmlStreamParser.parse( xmlPath + transactionId + ".xml", null );
                            if ( tmp1 == null )
                                throw new CommunicationException( "cannot_find_xml_for:" + xmlPath + transactionId
                                    + ".xml" );
                        }
                        else
                        {
                            is = new FileInputStream( path + transactionId );
                            tmp1 = new byte[is.available()];
                            is.read( ( byte[] ) tmp1 );
                            is.close();

                        }
                        // Entries are never removed from cacheMap in this class, so a file edited
                        // after its first load is not read again.
                        cacheMap.put( transactionId, tmp1 );

                        if ( log.isDebugEnabled() )
                            log.debug( new StringBuffer( "output:" ).append( tmp1 ).toString() );
                        if ( transactionId != null )
                            dump( path + transactionId + ".rcv", tmp1 );
                        else
                            dump( path + "empty" + ".rcv", tmp1 );
                    }

                    return tmp1;
                }
            }
        }
        catch ( Exception e )
        {
            throw new CommunicationException( e );
        }
        finally
        {
            // The finally block runs on success and on failure, so the request is always dumped.
            // The request dump is skipped when the id would leave path, and a missing id writes to
            // empty.snd.
            if ( transactionId == null )
                dump( path + "empty" + ".snd", input );
            else if ( staysInside( path, transactionId ) )
                dump( path + transactionId + ".snd", input );
        }
    }

    /**
     * Tells whether base+name resolves inside the directory part of base. For example, with base
     * "/sim/", the id "a" gives /sim/a, which is accepted, while "../etc/x" gives /etc/x, which is
     * rejected.
     */
    private boolean staysInside( String base, String name )
    {
        try
        {
            // Adding "x" and taking the parent gives the directory part of base. "/sim/" gives
            // /sim, while "/sim" without a trailing slash gives the root directory.
            File dir = new File( base + "x" ).getAbsoluteFile().getParentFile().getCanonicalFile();
            File target = new File( base + name ).getCanonicalFile();
            // The trailing separator keeps /sim from matching a sibling such as /simulated.
            String prefix = dir.getPath().endsWith( File.separator ) ? dir.getPath() : dir.getPath()
                + File.separator;
            return target.getPath().startsWith( prefix );
        }
        catch ( IOException e )
        {
            // A path that cannot be resolved counts as outside, so the request is refused.
            return false;
        }
    }

    /**
     * Writes only when debug is on. A Map is written as its UTF-8 toString, and anything else is
     * cast to byte[]. Any failure is printed and swallowed, so dumping never fails a request.
     */
    public void dump( String name, Object data )
    {
        if ( debug )
        {
            try
            {
                FileOutputStream fos = new FileOutputStream( name );
                if ( data instanceof Map )
                {
                    fos.write( data.toString().getBytes( "UTF-8" ) );
                }
                else
                    fos.write( ( byte[] ) data );
                fos.close();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }

    }

    public String getKeyName()
    {
        return keyName;
    }

    public Parser getParser()
    {
        return parser;
    }

    public void setKeyName( String keyName )
    {
        this.keyName = keyName;
    }

    public void setParser( Parser parser )
    {
        this.parser = parser;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath( String path )
    {
        this.path = path;
    }

    /**
     * The request field whose value selects the reply file.
     */
    private String keyName = "TransactionId";

    /**
     * Directory prefix for reply files and dumps; it must include the trailing separator.
     */
    private String path;

    private boolean debug = true;

    private Parser parser;

    private TransformerFactory transformerFactory;

    private String parseName;

    /**
     * When set, replies are parsed from xmlPath+id+".xml" instead of being read as raw bytes from
     * path.
     */
    private XmlStreamParser xmlStreamParser;

    private String xmlPath;

    private Log log = LogFactory.getLog( getClass() );

    /**
     * On by default, so each file is read at most once per id for the life of this object.
     */
    private boolean cache = true;

    private Map cacheMap = new HashMap();

    public SimTransport()
    {
    }

    public void setDebug( boolean debug )
    {
        this.debug = debug;
    }

    public void setCache( boolean cache )
    {
        this.cache = cache;
    }

    public void setTransformerFactory( TransformerFactory transformerFactory )
    {
        this.transformerFactory = transformerFactory;
    }

    public void setParseName( String parseName )
    {
        this.parseName = parseName;
    }

    public void setXmlStreamParser( XmlStreamParser xmlStreamParser )
    {
        this.xmlStreamParser = xmlStreamParser;
    }

    public void setXmlPath( String xmlPath )
    {
        this.xmlPath = xmlPath;
    }

}
