/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.framework.log;

public final class Log {
    private Log() {
    }

    public static LogMgr get(Class<?> type) {
        return new LogMgr(null, type);
    }

    public static LogMgr get(String bundleName, Class<?> type) {
        return new LogMgr(bundleName, type);
    }
}
