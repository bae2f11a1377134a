/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.framework.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public final class StringUtil {
    private StringUtil() {
    }

    public static String format(String pattern, Object... args) {
        return MessageFormat.format(pattern, args);
    }

    /** The message of a key of a resource bundle, with its {n} arguments filled in. */
    public static String formatFromResource(String bundleName, ClassLoader loader, Locale locale, String key, Object... args) {
        String pattern = ResourceBundle.getBundle(bundleName, locale, loader).getString(key);
        return new MessageFormat(pattern, locale).format(args == null ? new Object[0] : args);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }
}
