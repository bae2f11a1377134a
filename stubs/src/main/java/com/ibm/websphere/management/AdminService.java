/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.management;

import com.ibm.websphere.management.exception.ConnectorException;

import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.QueryExp;

/** The admin service of this server process. */
public interface AdminService {
    String getProcessType();

    String getCellName();

    String getNodeName();

    String getProcessName();

    AdminClient getDeploymentManagerAdminClient() throws ConnectorException;

    Set<ObjectName> queryNames(ObjectName name, QueryExp query);

    void removeNotificationListener(ObjectName name, NotificationListener listener)
            throws InstanceNotFoundException, ListenerNotFoundException;
}
