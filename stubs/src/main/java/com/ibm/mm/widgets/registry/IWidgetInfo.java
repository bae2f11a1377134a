/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.widgets.registry;

import com.ibm.mashups.catalog.CatalogEntryNode;

public interface IWidgetInfo {
    CatalogEntryNode getWidgetNode();

    String getCategoryId();

    String getProviderId();

    String getWidgetId();

    String getWidgetUniqueName();
}
