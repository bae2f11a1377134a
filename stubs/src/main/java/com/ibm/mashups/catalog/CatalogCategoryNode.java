/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mashups.catalog;

import com.ibm.mashups.ObjectID;

import java.util.Locale;

public interface CatalogCategoryNode {
    ObjectID getObjectID();

    String getTitle(Locale locale);
}
