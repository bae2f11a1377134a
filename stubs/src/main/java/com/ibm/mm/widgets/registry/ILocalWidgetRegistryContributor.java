/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.widgets.registry;

/** A registry contributor extension: widgets by provider and category. */
public interface ILocalWidgetRegistryContributor {
    IWidgetCategoryInfo[] getCategoryInfos();

    String[] getProviderIds();

    IWidgetInfo[] getWidgetsInfo(String providerId);

    IWidgetInfo getWidgetInfo(String providerId, String widgetId);

    IWidgetInfo getWidgetInfo(String widgetId);
}
