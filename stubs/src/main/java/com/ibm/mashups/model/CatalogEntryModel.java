/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mashups.model;

import com.ibm.mashups.ListModel;
import com.ibm.mashups.Locator;
import com.ibm.mashups.catalog.CatalogEntryNode;

/** The entries of one catalog category. */
public interface CatalogEntryModel extends ListModel<CatalogEntryNode> {
    Locator getLocator();
}
