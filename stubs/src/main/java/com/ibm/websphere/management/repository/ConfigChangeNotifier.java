/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.management.repository;

/** One changed configuration document. */
public class ConfigChangeNotifier {
    private final String uri;

    public ConfigChangeNotifier(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
