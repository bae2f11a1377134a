/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.framework.log;

import com.ibm.mm.framework.util.StringUtil;

import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Logging through java.util.logging; a message that is a key of the bundle is formatted from it. */
public class LogMgr {
    private final Logger logger;
    private final String bundleName;
    private final ClassLoader loader;
    private final String className;

    LogMgr(String bundleName, Class<?> type) {
        this.logger = Logger.getLogger(type.getName());
        this.bundleName = bundleName;
        this.loader = type.getClassLoader();
        this.className = type.getName();
    }

    private String text(String message, Object[] args) {
        if (bundleName != null && message != null) {
            try {
                return StringUtil.formatFromResource(bundleName, loader, Locale.getDefault(), message, args);
            } catch (MissingResourceException e) {
                // not a key of the bundle
            }
        }
        return args == null || args.length == 0 ? message : message + " " + Arrays.toString(args);
    }

    private void log(Level level, String method, String message, Object[] args, Throwable t) {
        if (logger.isLoggable(level)) logger.logp(level, className, method, text(message, args), t);
    }

    public boolean isTraceEntryExitEnabled() { return logger.isLoggable(Level.FINER); }

    public boolean isTraceDebugEnabled() { return logger.isLoggable(Level.FINE); }

    public boolean isWarnEnabled() { return logger.isLoggable(Level.WARNING); }

    public boolean isErrorEnabled() { return logger.isLoggable(Level.SEVERE); }

    public void traceEntry(String method) { logger.entering(className, method); }

    public void traceEntry(String method, Object arg) { logger.entering(className, method, arg); }

    public void traceExit(String method) { logger.exiting(className, method); }

    public void traceExit(String method, Object result) { logger.exiting(className, method, result); }

    public void traceDebug(String method, String message) { log(Level.FINE, method, message, null, null); }

    public void traceDebug(String method, String message, Object[] args) { log(Level.FINE, method, message, args, null); }

    public void warn(String method, String message) { log(Level.WARNING, method, message, null, null); }

    public void warn(String method, String message, Object[] args) { log(Level.WARNING, method, message, args, null); }

    public void error(String method, String message) { log(Level.SEVERE, method, message, null, null); }

    public void error(String method, String message, Object[] args) { log(Level.SEVERE, method, message, args, null); }

    public void error(String method, String message, Object[] args, Throwable t) { log(Level.SEVERE, method, message, args, t); }
}
