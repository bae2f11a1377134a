/*
 * Exposes the widgets tracked by WarWidgetsTracker to a local widget registry as info objects.
 * getProviderIds names each WAR application that has widgets, and getWidgetsInfo walks one
 * application's modules, each module's categories and each category's widgets, wrapping every
 * entry in an anonymous IWidgetInfo that remembers its provider and category. The single-widget
 * lookups are linear scans built on those two methods. getCategoryInfos separately wraps the
 * tracker's category list, and shared tracker lists are read while holding a lock.
 */
package com.ibm.mm.was.core.internal.registry;

import com.ibm.mashups.ListModel;
import com.ibm.mashups.catalog.CatalogCategoryNode;
import com.ibm.mashups.catalog.CatalogEntryNode;
import com.ibm.mm.framework.log.Log;
import com.ibm.mm.framework.log.LogMgr;
import com.ibm.mm.was.core.admin.WarAppInfo;
import com.ibm.mm.was.core.admin.WarModuleInfo;
import com.ibm.mm.was.core.admin.WarWidgetsTracker;
import com.ibm.mm.was.core.internal.catalog.WASWidgetCatalogCategoryNode;
import com.ibm.mm.was.core.internal.catalog.WASWidgetCatalogEntryNode;
import com.ibm.mm.widgets.registry.ILocalWidgetRegistryContributor;
import com.ibm.mm.widgets.registry.IWidgetCategoryInfo;
import com.ibm.mm.widgets.registry.IWidgetInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * WebSphere widget registry contributor.
 * 
 */
public class WARLocalWidgetRegistryContributor implements ILocalWidgetRegistryContributor {
    
    private static final String COPYRIGHT = "Licensed Materials - Property of Exemplar, , (C) 5724-U69 Copyright Exemplar Inc. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Exemplar Inc.";
    
    private static final LogMgr logger = Log.get(WARLocalWidgetRegistryContributor.class);
    
    /**
     * Creates a new instance.
     */
    public WARLocalWidgetRegistryContributor() {
        super();
    }

    
    /**
     * Builds a new array on each call with one info per tracked category. Each info starts with an
     * empty widget set that fills only when callers use add. Because the set is a HashSet, adding
     * the same info twice keeps one copy.
     */
    public IWidgetCategoryInfo[] getCategoryInfos() {
        ArrayList<IWidgetCategoryInfo> catInfos = new ArrayList<IWidgetCategoryInfo>();

        // Iterates while holding the lock object the tracker hands out for its category list.
        synchronized (WarWidgetsTracker.getInstance().getCategoriesSynch()) {
            ListModel<WASWidgetCatalogCategoryNode> categories = WarWidgetsTracker.getInstance().getCategories();
            for (Iterator<WASWidgetCatalogCategoryNode> iter = categories.iterator(); iter.hasNext();) {
                final WASWidgetCatalogCategoryNode catNode = iter.next();
                catInfos.add(new IWidgetCategoryInfo() {
                    private final HashSet<IWidgetInfo> widgets = new HashSet<IWidgetInfo>();

                    public void add(IWidgetInfo iWidgetInfo) {
                        widgets.add(iWidgetInfo);
                    }
                    
                    public Iterator<IWidgetInfo> getWidgets() {
                        return widgets.iterator();
                    }
                    
                    public String getId() {
                        // The id is read from the live category node on every call rather than
                        // copied when the info is built.
                        return catNode.getObjectID().getIdentifier();
                    }
                    
                    public CatalogCategoryNode getCatalogCategoryNode() {
                        return catNode;
                    }
                });
            }
        }
        
        // No categories gives an empty array rather than null.
        return catInfos.toArray(new IWidgetCategoryInfo[0]);
    }

    
    public String[] getProviderIds() {
        if (logger.isTraceEntryExitEnabled()) {
            logger.traceEntry("getProviderIds");
        }
        // The result keeps the tracker's list order, so an empty list gives an empty array. That
        // order also decides which provider wins in the single-argument getWidgetInfo.
        List<WarAppInfo> warApps = WarWidgetsTracker.getInstance().getWarAppInfoWithWidgets();
        String[] result = new String[warApps.size()];
        for (int i = 0; i < warApps.size(); i++) {
            WarAppInfo warapp = warApps.get(i);
            result[i] = warapp.getName();
        }
        if (logger.isTraceEntryExitEnabled()) {
            logger.traceExit("getProviderIds", result);
        }
        return result;
    }

    
    public IWidgetInfo[] getWidgetsInfo(final String providerId) {
        if (logger.isTraceEntryExitEnabled()) {
            logger.traceEntry("getWidgetsInfo", providerId);
        }
        
        // providerId is expected to name an application known to the tracker, since the result is
        // used directly.
        WarAppInfo warApp = WarWidgetsTracker.getInstance().getAppInfo(providerId);
        // An application without widgets returns an empty array before its module list is touched.
        if (!warApp.hasWidgets()) {
            return new IWidgetInfo[0];
        }

        ArrayList<IWidgetInfo> widgetInfos = new ArrayList<IWidgetInfo>();
               
        List<WarModuleInfo> warModules = warApp.getModules();
        // The module list itself is the lock for the whole nested walk, so it is held while every
        // wrapper is created.
        synchronized (warModules) {
            for (int i = 0; i < warModules.size(); i++) {
                WarModuleInfo warModuleInfo = warModules.get(i);
                WASWidgetCatalogCategoryNode[] catNodes = warModuleInfo.getCategories();
                for (final WASWidgetCatalogCategoryNode catNode : catNodes) {
                    // Widgets are fetched per category, so a widget listed under two categories
                    // yields two infos with different category ids.
                    final Collection<? extends WASWidgetCatalogEntryNode> widgets = warModuleInfo.getWidgets(catNode);
                    for (final WASWidgetCatalogEntryNode entryNode : widgets) {
                        // The wrapper captures entryNode, catNode and providerId. Its getters read
                        // ids from the live nodes on each call instead of storing them.
                        widgetInfos.add(new IWidgetInfo() {
                            public CatalogEntryNode getWidgetNode() {
                                return entryNode;
                            }

                            
                            public String getCategoryId() {
                                return catNode.getObjectID().getIdentifier();
                            }

                            
                            public String getProviderId() {
                                return providerId;
                            }

                            
                            public String getWidgetId() {
                                return entryNode.getObjectID().getIdentifier();
                            }

                            
                            @Override
                            public String getWidgetUniqueName() {
                                return entryNode.getObjectID().getUniqueName();
                            }

                        });
                    }
                }
            }
        }
        // Infos come out in module order, then category order, then the widget collection's
        // iteration order.
        IWidgetInfo[] result = widgetInfos.toArray(new IWidgetInfo[0]);
        if (logger.isTraceEntryExitEnabled()) {
            logger.traceExit("getWidgetsInfo", result);
        }
        return result;
    }

    /**
     * Retrieves the info about a single widget.
     * 
     * @param providerId
     *            The provider ID.
     * @param widgetId
     *            The registered widget's ID. Must not be <code>null</code>.
     * @return The info about the specified widget or <code>null</code> if unknown.
     */
    public IWidgetInfo getWidgetInfo(String providerId, String widgetId) {
        if (logger.isTraceEntryExitEnabled()) {
            logger.traceEntry("getWidgetInfo", new Object[] { providerId, widgetId });
        }

        // Every lookup rebuilds the provider's full info array, and the first widget whose id
        // matches wins. widgetId is the receiver of equals, so it must not be null.
        IWidgetInfo[] allInfos = getWidgetsInfo(providerId);
        for (IWidgetInfo iWidgetInfo : allInfos) {
            if (widgetId.equals(iWidgetInfo.getWidgetId())) {
                if (logger.isTraceEntryExitEnabled()) {
                    logger.traceExit("getWidgetInfo", iWidgetInfo);
                }
                return iWidgetInfo;
            }
        }
        if (logger.isTraceEntryExitEnabled()) {
            // When nothing matches, the exit trace records null, matching the return value.
            logger.traceExit("getWidgetInfo", null);
        }
        return null;
    }

    /**
     * Retrieves the info about a single widget.
     * 
     * @param widgetId
     *            The registered widget's ID. Must not be <code>null</code>.
     * @return The info about the specified widget or <code>null</code> if unknown.
     */
    public IWidgetInfo getWidgetInfo(String widgetId) {
        if (logger.isTraceEntryExitEnabled()) {
            logger.traceEntry("getWidgetInfo", widgetId);
        }

        // Providers are tried in getProviderIds order, and the first one holding the id wins. For
        // example, if providers A and B both contain widget w, A's info is returned. With n
        // providers, up to n full info arrays are built.
        String[] providerIds = getProviderIds();
        for (String id : providerIds) {
            IWidgetInfo widgetInfo = getWidgetInfo(id, widgetId);
            if (widgetInfo != null) {
                if (logger.isTraceEntryExitEnabled()) {
                    logger.traceExit("getWidgetInfo", widgetInfo);
                }
                return widgetInfo;
            }
        }

        // This point is reached when there are no providers or none of them contains widgetId.
        if (logger.isTraceEntryExitEnabled()) {
            logger.traceExit("getWidgetInfo", null);
        }
        return null;
    }
}
