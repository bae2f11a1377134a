/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.framework.util;

import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;

/** An exception with a message key and arguments; its message comes from the bundle when it names one. */
public class AbstractException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String key;
    private final Object[] args;
    private final String bundleName;
    private final transient ClassLoader loader;

    public AbstractException(Throwable cause) {
        this(cause, null, null, null, (Object[]) null);
    }

    public AbstractException(Throwable cause, String key, Object... args) {
        this(cause, key, null, null, args);
    }

    protected AbstractException(Throwable cause, String key, String bundleName, ClassLoader loader, Object[] args) {
        super(cause);
        this.key = key;
        this.args = args;
        this.bundleName = bundleName;
        this.loader = loader;
    }

    public String getMessageKey() {
        return key;
    }

    @Override
    public String getMessage() {
        if (key == null) return super.getMessage();
        if (bundleName != null) {
            try {
                return StringUtil.formatFromResource(bundleName, loader, Locale.getDefault(), key, args);
            } catch (MissingResourceException e) {
                // fall back to the key
            }
        }
        return args == null || args.length == 0 ? key : key + " " + Arrays.toString(args);
    }
}
