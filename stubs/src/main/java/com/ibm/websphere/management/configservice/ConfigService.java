/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.management.configservice;

import com.ibm.websphere.management.Session;

import javax.management.ObjectName;
import javax.management.QueryExp;

/** The configuration service; configuration objects are named by string ids. */
public interface ConfigService {
    String[] resolve(Session session, String containmentPath);

    String[] queryConfigObjects(Session session, String scope, ObjectName pattern, QueryExp query);

    Object getAttribute(Session session, String configId, String attributeName);

    void discard(Session session);
}
