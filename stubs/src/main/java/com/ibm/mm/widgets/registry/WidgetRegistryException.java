/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.widgets.registry;

public class WidgetRegistryException extends Exception {
    private static final long serialVersionUID = 1L;

    public WidgetRegistryException(String message) {
        super(message);
    }
}
