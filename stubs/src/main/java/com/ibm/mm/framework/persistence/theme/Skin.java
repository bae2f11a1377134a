/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.framework.persistence.theme;

import com.ibm.mashups.ObjectID;

import java.util.Locale;

public interface Skin {
    ObjectID getObjectID();

    String getContextRoot();

    void setTitle(Locale locale, String title);

    void setDescription(Locale locale, String description);

    void setMetaData(String key, String value);

    String getPreviewUrl();
}
