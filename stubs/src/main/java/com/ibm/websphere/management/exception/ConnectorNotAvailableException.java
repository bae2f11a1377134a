/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.management.exception;

public class ConnectorNotAvailableException extends ConnectorException {
    private static final long serialVersionUID = 1L;

    public ConnectorNotAvailableException(String message) {
        super(message);
    }
}
