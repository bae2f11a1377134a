/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.widgets.registry;

import com.ibm.mashups.catalog.CatalogCategoryNode;

import java.util.Iterator;

public interface IWidgetCategoryInfo {
    void add(IWidgetInfo widget);

    Iterator<IWidgetInfo> getWidgets();

    String getId();

    CatalogCategoryNode getCatalogCategoryNode();
}
