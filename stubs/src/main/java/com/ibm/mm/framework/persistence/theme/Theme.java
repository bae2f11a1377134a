/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.framework.persistence.theme;

import com.ibm.mashups.ObjectID;

import java.util.Locale;

public interface Theme {
    ObjectID getObjectID();

    String getContextRoot();

    String getTitle(Locale locale);

    void setTitle(Locale locale, String title);

    void setDescription(Locale locale, String description);

    void setMetaData(String key, String value);

    ObjectID getDefaultSkinObjectID();

    boolean isDeveloperMode();
}
