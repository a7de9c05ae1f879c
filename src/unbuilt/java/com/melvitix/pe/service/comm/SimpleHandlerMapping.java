/*
 * Finds a Handler by name in the map given to setHandlers, falling back to the entry stored under
 * "*". An IllegalArgumentException is thrown when neither entry exists or no map was set. The
 * static logger is created when the class loads, using class$ to load this class by name and keep
 * it in loggerClass.
 */
package com.melvitix.pe.service.comm;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleHandlerMapping implements HandlerMapping
{

  private static Log log;

  private Map handlers;

  /* (non-Javadoc)
   * @see com.melvitix.pe.service.comm.HandlerMapping#getHandler(java.lang.String)
   */
  public Handler getHandler( String name )
  {
    Handler handler = null;
    if ( this.handlers != null )
    {
      handler = ( Handler ) this.handlers.get( name );

      if ( handler == null )
      {
        // The "*" entry serves every name that has no handler of its own.
        handler = ( Handler ) this.handlers.get( "*" );
        if ( ( handler != null ) && ( log.isDebugEnabled() ) )
          log.debug( "found handler by *." );
      }
      else if ( log.isDebugEnabled() )
      {
        log.debug( new StringBuffer().append( "found handler by" ).append( name ).append( "." )
            .toString() );
      }

    }

    // This also covers a handlers map that was never set.
    if ( handler == null )
    {
      log.error( "no handler found, you must define handler first." );
      throw new IllegalArgumentException( "no handler found." );
    }
    return handler;
  }

  public void setHandlers( Map handlers )
  {
    this.handlers = handlers;
  }

  public SimpleHandlerMapping()
  {
  }

  /**
   * Turns a failed class lookup into a NoClassDefFoundError, so class loading stops there.
   */
  static Class class$( String class_name )
  {
    try
    {
      return Class.forName( class_name );
    }
    catch ( ClassNotFoundException class_not_found )
    {
      throw new NoClassDefFoundError( class_not_found.getMessage() );
    }
  }

  static
  {
    // Static fields are set in textual order. loggerClass has no initializer, so the value stored
    // here is not reset later.
    Class class1 = null != SimpleHandlerMapping.loggerClass ? SimpleHandlerMapping.loggerClass
        : ( SimpleHandlerMapping.loggerClass = SimpleHandlerMapping
            .class$( "com.melvitix.pe.service.comm.SimpleHandlerMapping" ) );
    log = LogFactory.getLog( class1 );
  }

  static Class loggerClass;
}
