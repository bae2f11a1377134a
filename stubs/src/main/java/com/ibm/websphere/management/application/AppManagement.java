/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.management.application;

import com.ibm.websphere.management.exception.AdminException;

import java.util.Hashtable;
import java.util.Vector;

/** The server's application management. */
public interface AppManagement {
    void installApplication(String earPath, String appName, Hashtable prefs, String session) throws AdminException;

    void redeployApplication(String earPath, String appName, Hashtable prefs, String session) throws AdminException;

    String startApplication(String appName, Hashtable prefs, String session) throws AdminException;

    String stopApplication(String appName, Hashtable prefs, String session) throws AdminException;

    void uninstallApplication(String appName, Hashtable prefs, String session) throws AdminException;

    Vector listApplications(String target, Hashtable prefs, String session) throws AdminException;

    boolean checkIfAppExists(String appName, Hashtable prefs, String session) throws AdminException;

    Vector getApplicationInfo(String appName, Hashtable prefs, String session) throws AdminException;

    String getDistributionStatus(String appName, Hashtable prefs, String session) throws AdminException;
}
