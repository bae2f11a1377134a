/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.ws.runtime.service;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/** The server process; the host sets its state (STARTED, STOPPING). */
public class Server {
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private String state = "STARTING";

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        support.addPropertyChangeListener(property, listener);
    }

    public void setState(String newState) {
        String old = state;
        state = newState;
        support.firePropertyChange("state", old, newState);
    }
}
