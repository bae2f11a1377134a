/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.framework.util.io;

import java.io.Closeable;
import java.io.IOException;

public final class StreamUtil {
    private StreamUtil() {
    }

    public static void close(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            // nothing more to do
        }
    }
}
