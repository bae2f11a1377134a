/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.management;

import java.util.UUID;

/** Identifies one use of the configuration service. */
public class Session {
    private final String id;

    public Session() {
        this("", true);
    }

    public Session(String user, boolean shareWorkspace) {
        id = user + ":" + UUID.randomUUID();
    }

    @Override
    public String toString() {
        return id;
    }
}
