package com.ibm.mm.was.core.services;

import com.ibm.mm.framework.Platform;
import com.ibm.mm.framework.persistence.StartupClass;
import com.ibm.mm.was.core.admin.WASAdminClient;
import com.ibm.ws.runtime.service.Server;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class listens for server state change notification.  It adds itself
 * as a property change listener to the server when it is constructed.
 *
 *
 */
public class WASStartupListener implements PropertyChangeListener {

    protected static final String COPYRIGHT = "Licensed Materials - Property of Acme, , "
        + "(C) 5724-U69 Copyright Acme Inc. 2008, 2010 - All Rights reserved. US Government "
        + "Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule "
        + "Contract with Acme Inc.";

    private static final String LOG_CLASS = WASStartupListener.class.getName();

    private static final Level LOG_LEVEL = Level.FINER;

    private static final Logger LOGGER = Logger.getLogger(LOG_CLASS);

    /**
     * Registers this listener for state changes of the server, if there is one.
     */
    public WASStartupListener() throws Exception {

        final boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        final String helper = "constructor()";

        if (isLoggable) {
            LOGGER.entering(LOG_CLASS, helper);
        }

        // Get the server, if any (may be null)
        Server server = (Server) WsServiceRegistry.getService(this, Server.class);
        if (isLoggable) {
            LOGGER.logp(LOG_LEVEL, LOG_CLASS, helper, "Retrieved server is {0}.  If this is null, we most likely are in a non server environment, ie, external osgi console", server);
        }

        if (server != null) {
            // Add ourselves to listen for property changes
            server.addPropertyChangeListener("state", this);
        }

        if (isLoggable) {
            LOGGER.exiting(LOG_CLASS, helper);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        final boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        final String helper = "propertyChange(PropertyChangeEvent event)";

        if (isLoggable) {
            LOGGER.entering(LOG_CLASS, helper, new Object[] { event });
            LOGGER.log(LOG_LEVEL, "Changing property {0} from value {1} to value {2}", new Object[] {event.getPropertyName(), event.getOldValue(), event.getNewValue()});
        }

        Object state = event.getNewValue();

        // The new server state: start up when started, shut down when stopping.
        if ("STARTED".equals(state)) {
            doStartup();
        }
        else if ("STOPPING".equals(state)) {
            doShutdown();
        }

        if (isLoggable) {
            LOGGER.log(LOG_LEVEL, "Updating the Platform property for state to {0}", state);
        }
        // Set after doStartup returns, so the new state becomes visible only once the import has
        // finished. Every value is copied, including null.
        Platform.getInstance().setProperty("state", state);

        if (isLoggable) {
            LOGGER.exiting(LOG_CLASS, helper);
        }
    }

    /**
     * The server is started, do what is necessary.
     */
    private void doStartup() {
        final boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        final String helper = "doStartup()";

        if (isLoggable) {
            LOGGER.entering(LOG_CLASS, helper);
        }

        if (isLoggable) {
            LOGGER.logp(LOG_LEVEL, LOG_CLASS, helper, "Calling framework persistence startup class run method"); 
        }
        // Runs on the notifying thread and blocks it until the import completes, using the HTTP
        // port from the admin client.
        StartupClass.importOOBSpaces(WASAdminClient.getInstance().getHttpPort()); 

        if (isLoggable) {
            LOGGER.exiting(LOG_CLASS, helper);
        }
    }

    /**
     * The server is shutting down; nothing to do.
     */
    private void doShutdown() {
        final boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        final String helper = "doShutdown()";

        if (isLoggable) {
            LOGGER.entering(LOG_CLASS, helper);
        }

        if (isLoggable) {
            LOGGER.exiting(LOG_CLASS, helper);
        }
    }
}
