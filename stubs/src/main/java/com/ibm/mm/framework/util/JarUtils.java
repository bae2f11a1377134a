/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.framework.util;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class JarUtils {
    private JarUtils() {
    }

    /** The entry of that name, also when the archive writes it with a leading slash; or null. */
    public static ZipEntry getEntry(ZipFile file, String name) {
        ZipEntry entry = file.getEntry(name);
        return entry != null ? entry : file.getEntry("/" + name);
    }
}
