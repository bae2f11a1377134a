/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.management.repository;

import java.io.InputStream;

public class DocumentContentSource {
    private final InputStream source;

    public DocumentContentSource(InputStream source) {
        this.source = source;
    }

    public InputStream getSource() {
        return source;
    }
}
