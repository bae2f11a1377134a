package com.ibm.mm.was.core.internal;

import com.ibm.mm.framework.IStartup;
import com.ibm.mm.was.core.admin.WASAdminClient;
import com.ibm.mm.was.core.admin.WASAdminService;

import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * Startup Extension for the IBM Web Application Server Connector bundle.
 * This startup extension ensures that the WASAdminService gets started.
 * 
 */
public class Startup implements IStartup
{
   // Property: COPYRIGHT
   protected static final String COPYRIGHT = 
      "Licensed Materials - Property of IBM, , "
      +"(C) 5724-U69 Copyright IBM Corp. 2008, 2010"
      +" - All Rights reserved. US Government Users Restricted Rights"
      +" - Use, duplication or disclosure restricted by GSA ADP Schedule"
      +" Contract with IBM Corp.";

   // Property: m_logClass
   private static final String m_logClass = Startup.class.getName();
   
   // Property: m_logLevel
   private static final Level m_logLevel = Level.FINER;
   
   // Property: m_logger
   private static final Logger m_logger = Logger.getLogger(m_logClass);
   
   /** 
    * Starts the WASAdminService and the WASAdminClient singletons.
    *
    */
   public void earlyStartup() 
   {
      // Checked once so the trace calls below cost nothing when FINER logging is off. A level
      // change made during this call is not picked up.
      boolean tracing = m_logger.isLoggable(m_logLevel);
      
      if (tracing)
      	m_logger.entering(m_logClass, "earlyStartup()", new Object[0]);
      
      if(tracing) 
      	m_logger.log(m_logLevel, "Starting WASAdminService");
      // getInstance is called only for its side effect of creating the singleton. The admin
      // service is created before the admin client.
      WASAdminService.getInstance();
      
      if(tracing) 
      	m_logger.log(m_logLevel, "Starting WASAdminClient");
      WASAdminClient.getInstance();
      
      if (tracing)
      	m_logger.exiting(m_logClass, "earlyStartup()");
   }
}
