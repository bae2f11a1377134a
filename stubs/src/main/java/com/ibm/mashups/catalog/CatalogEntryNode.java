/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mashups.catalog;

import com.ibm.mashups.MetaData;
import com.ibm.mashups.ObjectID;

import java.util.Collection;
import java.util.Locale;

public interface CatalogEntryNode {
    ObjectID getObjectID();

    Collection<Locale> getLocales();

    String getTitle(Locale locale);

    String getDescription(Locale locale);

    String getDefinitionURL();

    String getContentURL();

    String getIconURL();

    String getPreviewURL();

    String getPreviewTnURL();

    String getHelpURL();

    MetaData getMetaData();
}
