package com.ibm.mm.was.core.services;

import com.ibm.mm.framework.services.IConfigChangeBroker;
import com.ibm.mm.framework.services.IConfigChangeListener;
import com.ibm.mm.was.core.internal.utils.RepositoryAccess;
import com.ibm.websphere.management.repository.ConfigChangeNotifier;
import com.ibm.websphere.management.repository.ConfigRepositoryEvent;
import com.ibm.ws.management.service.Admin;
import com.ibm.ws.management.service.ConfigChangeListener;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * This class serves as a broker between the WAS-based mechanism for notifying
 * clients of configuration changes, and a simpler, more direct mechanism.
 *
 * It implements WAS's ConfigChangeListener, and registers itself with the WAS
 * configuration change framework in its start() method. Users of the service
 * can request notification of configuration changes via the addConfigChangeListener
 * method.
 *
 */
public class WASConfigChangeBroker implements ConfigChangeListener, IConfigChangeBroker {

    protected static final String COPYRIGHT = "Licensed Materials - Property of Acme, , "
        + "(C) 5724-U69 Copyright Acme Inc. 2008, 2010 - All Rights reserved. US Government "
        + "Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule "
        + "Contract with Acme Inc.";

    private static final String LOG_CLASS = WASConfigChangeBroker.class.getName();

    private static final Level LOG_LEVEL = Level.FINER;

    private static final Logger LOGGER = Logger.getLogger(LOG_CLASS);

    /**
     * The WAS XML file that contains the properties. A change to this file means a change to the
     * configuration of the Mashups framework.
     */
    public static final String RESOURCE_XML = "resources.xml";

    /**
     * The admin service. Used for registering as a listener for configuration changes.
     */
    private Admin adminService = null;

    /**
     * The interested listeners for this service.
     */
    private Map<String, List<IConfigChangeListener>> changeListenerMap = new Hashtable<String, List<IConfigChangeListener>>();
    
    /**
     * Sets up the configuration change brokering.
     */
    @Override
    public void start() throws Exception {

        final String helper = "start()";
        final boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable) {
            LOGGER.entering(LOG_CLASS, helper, new Object[0]);
        }

        try {
            // Obtain the admin service and register as a listener
            adminService = (Admin) WsServiceRegistry.getService(this, Admin.class);
            if (adminService != null) {
                adminService.addConfigChangeListener(this);
            } else {
                throw new Exception("Admin service is null");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "An exception occured while getting the admin service.", ex);
            throw ex;
        }

        if (isLoggable) {
            LOGGER.exiting(LOG_CLASS, helper);
        }
    }

    /**
     * Stops the configuration change brokering.
     */
    public void stop() {

        // Unregister the listener
        if (adminService != null) {
            // Clearing the reference makes a second stop() do nothing.
            adminService.removeConfigChangeListener(this);
            adminService = null;
        }
    }

    /**
     * Register a configuration change listener.
     *
     * @param listener  the listener to register
     */
    public void addConfigChangeListener(IConfigChangeListener listener, String name) {

        // Duplicates are checked only within one name's list. A listener registered under two
        // names is notified twice per change. The map's lock keeps concurrent registrations and
        // a broadcast apart.
        synchronized (changeListenerMap) {
            List<IConfigChangeListener> listeners = changeListenerMap.get(name);
            if (listeners == null) {
                listeners = new ArrayList<IConfigChangeListener>();
                changeListenerMap.put(name, listeners);
            }

            // Add to the list if not already there, no need to put listener on multiple times.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Unregistering a configuration change listener is not supported; does nothing.
     *
     * @param listener  The listener
     */
    public void removeConfigChangeListener(IConfigChangeListener listener, String name) {

    }

    /**
     * This method will be called when the there is a configuration change in the process.
     */
    public void configChanged(ConfigRepositoryEvent event) {

        final String helper = "configChanged(event)";
        final boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable) {
            LOGGER.entering(LOG_CLASS, helper, new Object[] { event });
        }

        // Iterate through the changes
        ConfigChangeNotifier[] changes = event.getChanges();
        // Make sure the configuration is not changed while we're reading it.

        try {

            // The transaction is opened before any listener runs and closed in the finally block,
            // even when a listener throws.
            RepositoryAccess.startWorkspaceTransaction();

            // Check to see if this was a change to our resources.xml
            for (ConfigChangeNotifier nextChange : changes) {
                if (isLoggable) {
                    LOGGER.log(LOG_LEVEL, "Change URI: {0}", nextChange.getUri());
                }
                // Matching is by URI suffix only, so a resources.xml at any scope triggers the
                // broadcast.
                if (nextChange.getUri().toString().endsWith(RESOURCE_XML)) {
                    // Pass the changes onto our subscribers.
                    if (isLoggable) {
                        LOGGER.log(LOG_LEVEL, "Broadcasting change event");
                    }

                    // Call the listeners, as registered when the broadcast starts: they are copied
                    // under the map's lock and called outside it
                    List<IConfigChangeListener> all = new ArrayList<IConfigChangeListener>();
                    synchronized (changeListenerMap) {
                        for (String key : changeListenerMap.keySet()) {
                            all.addAll(changeListenerMap.get(key));
                        }
                    }
                    for (IConfigChangeListener listener : all) {
                        listener.configChanged();
                    }
                    
                }
            }

        }

        finally {
            RepositoryAccess.endWorkspaceTransaction();
        }

        if (isLoggable) {
            LOGGER.exiting(LOG_CLASS, helper);
        }
    }
}
