/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.management.application.client;

/** One deployment task of an application; row 0 of its data holds the column names. */
public class AppDeploymentTask {
    private final String name;
    private final String[][] data;

    public AppDeploymentTask(String name, String[][] data) {
        this.name = name;
        this.data = data;
    }

    public String getName() { return name; }

    public String[][] getTaskData() { return data; }

    public String[] getColumnNames() { return data[0]; }
}
