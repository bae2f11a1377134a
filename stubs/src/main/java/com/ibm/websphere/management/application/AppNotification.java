/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.management.application;

import java.util.Properties;

/** The user data of an application management notification. */
public class AppNotification {
    public String taskName;
    public String taskStatus;
    public Properties props = new Properties();

    public AppNotification(String taskName, String taskStatus, String appName) {
        this.taskName = taskName;
        this.taskStatus = taskStatus;
        props.setProperty("appname", appName);
    }

    @Override
    public String toString() {
        return taskName + " " + taskStatus + " " + props;
    }
}
