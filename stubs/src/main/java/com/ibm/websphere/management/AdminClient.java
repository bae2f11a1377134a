/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.management;

import com.ibm.websphere.management.exception.ConnectorException;

import java.util.Properties;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.QueryExp;

/** A client's connection to the server's MBeans. */
public interface AdminClient {
    Set<ObjectName> queryNames(ObjectName name, QueryExp query) throws ConnectorException;

    void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback)
            throws InstanceNotFoundException, ConnectorException;

    void addNotificationListenerExtended(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback)
            throws InstanceNotFoundException, ConnectorException;

    void removeNotificationListenerExtended(ObjectName name, NotificationListener listener)
            throws InstanceNotFoundException, ListenerNotFoundException, ConnectorException;

    String getType();

    Properties getConnectorProperties();
}
