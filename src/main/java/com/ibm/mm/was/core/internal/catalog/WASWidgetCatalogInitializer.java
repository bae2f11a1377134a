package com.ibm.mm.was.core.internal.catalog;

import com.ibm.mm.framework.log.Log;
import com.ibm.mm.framework.log.LogMgr;
import com.ibm.mm.framework.rest.initializer.Initializer;

import javax.servlet.http.HttpServletRequest;

//Class: WASWidgetCatalogInitializer
public class WASWidgetCatalogInitializer implements Initializer
{
  // Property: COPYRIGHT
  private static final String COPYRIGHT =
    "Licensed Materials - Property of IBM, , " +
    "(C) 5724-U69 Copyright IBM Corp. 2008, 2010 " +
    "- All Rights reserved. US Government Users Restricted Rights " +
    "- Use, duplication or disclosure restricted by GSA ADP Schedule " +
    "Contract with IBM Corp.";

  private static String urlPrefix = null; //for example: http://server:9080

  // Property: logger
  private static final LogMgr logger =
    Log.get (WASWidgetCatalogInitializer.class);

  // Method: doInit -- do the init for the initializer.
  public void doInit () {}

  // Method: doInitRequest -- does the request init for the initializer
  public void doInitRequest (HttpServletRequest anHttprequest) 
  {
      // The prefix is taken from the first request only and kept for the life of the class. Later
      // requests with another scheme, host or port do not change it.
      if (urlPrefix == null)
      {
          if (logger.isTraceEntryExitEnabled ())
            logger.traceEntry ("doInitRequest", anHttprequest.getRequestURI ());
  
          urlPrefix = getProtocol (anHttprequest) + "://" + // http or https
                      getFullQualifiedServerName (anHttprequest);
  
          if (logger.isTraceEntryExitEnabled ())
            logger.traceExit ("doInitRequest", urlPrefix);
      }
  }

  public static String getFullQualifiedServerName (HttpServletRequest anHttprequest)
  {
      String servername = anHttprequest.getServerName ();
      
      // add the port
      int serverPort = anHttprequest.getServerPort ();
      // A port of zero or below is left out, giving "host" rather than "host:-1". A default port
      // such as 80 is still appended, giving "host:80".
      if (serverPort > 0) 
        servername += ":" + serverPort;
      
      return servername;
  }

  public static String getProtocol (HttpServletRequest anHttprequest)
  {
      return anHttprequest.getScheme ();
  }
  
  // Method: doTerm -- does the term for the initializer.
  public void doTerm () {}

  // Method: doTermRequest -- does the term of the request for the initializer.
  public void doTermRequest () {}

  // Prefixes a relative URL with the stored protocol, server and port; absolute URLs are returned unchanged.
  public static String resolveUrl (String aUrlString)
  {
    if (aUrlString==null)
      return null;

    // Any "://" marks the URL as absolute, the same rule the entry node uses.
    if (aUrlString.contains ("://") )
      return aUrlString;

    String result = urlPrefix+aUrlString;
    return result;
  }
}
