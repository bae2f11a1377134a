/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.management.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import standin.ServerRuntime;

/** The configuration repository: documents of the profile's config folder. */
public class ConfigRepository {
    public DocumentContentSource extract(String path) throws IOException {
        return new DocumentContentSource(new FileInputStream(new File(ServerRuntime.get().profile, "config/" + path)));
    }
}
