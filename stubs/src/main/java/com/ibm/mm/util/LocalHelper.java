/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.util;

import java.util.Locale;

public final class LocalHelper {
    private LocalHelper() {
    }

    /** The locale of a language tag such as "en", "en_US" or "de-DE". */
    public static Locale getLocale(String tag) {
        return Locale.forLanguageTag(tag.replace('_', '-'));
    }
}
