/*
 * Keeps a registry of the WAR applications deployed on the WebSphere target, with one WarAppInfo
 * per application name, and builds from the running ones a merged map of widget catalog categories
 * to widget entries. getInstance creates the single tracker and calls start, which registers it
 * for application-management notifications, loads the deployed apps and reads the timeout
 * multiplier. handleNotification then keeps the registry current: it loads unknown apps, unloads
 * uninstalled ones and marks apps updated or distributed. installApplication and updateApplication
 * copy an EAR to the server, call AppManagement, poll appsNotStarted until the app shows up there,
 * wait for distribution on a cluster and start the app. Apps in appsNotStarted leave it once
 * listenToApp returns true, and each removal rebuilds the category maps.
 */
package com.ibm.mm.was.core.admin;

import com.ibm.mashups.ListModel;
import com.ibm.mashups.ObjectID;
import com.ibm.mm.framework.Platform;
import com.ibm.mm.was.core.internal.catalog.WASWidgetCatalogCategoryNode;
import com.ibm.mm.was.core.internal.catalog.WASWidgetCatalogEntryNode;
import com.ibm.mm.was.core.internal.utils.WarUtils;
import com.ibm.mm.widgets.deployment.DeployException;
import com.ibm.mm.widgets.deployment.DeploymentResult;
import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.application.AppManagement;
import com.ibm.websphere.management.application.AppManagementProxy;
import com.ibm.websphere.management.application.AppNotification;
import com.ibm.websphere.management.exception.AdminException;
import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.websphere.management.filetransfer.client.FileTransferClient;
import com.ibm.ws.management.fileservice.FileTransferFactory;
import com.ibm.ws.security.core.SecurityContext;

import java.io.File;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;

/**
 * Implementing NotificationListener is what lets the admin service deliver application-management
 * events to handleNotification once start has registered this object.
 */
public class WarWidgetsTracker implements NotificationListener {

    protected static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor, , (C) 5724-U69 Copyright Example Vendor 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor";

    private static final String LOG_CLASS = WarWidgetsTracker.class.getName();
    /**
     * All entering, exiting and trace messages are gated on FINER; SEVERE errors are logged
     * whatever this level is.
     */
    private static final Level LOG_LEVEL = Level.FINER;
    private static final Logger LOGGER = Logger.getLogger(LOG_CLASS,
            "com.ibm.mm.was.core.resources.Messages");

    /**
     * Keyed by application name. The map is a synchronized wrapper, so any walk over its values
     * must hold its lock, as visitModules and getWarAppInfoWithWidgets do.
     */
    private final Map<String, WarAppInfo> appInfos;
    /**
     * Apps added through addAppNotStarted and not yet accepted by listenToApp; the install and
     * update waits also search it by name to learn that the app has arrived.
     */
    private final Set<WarAppInfo> appsNotStarted;

    /**
     * Makes start a no-op after the first successful run; stop sets it back to false.
     */
    private boolean bStarted = false;

    /**
     * Created lazily and only under the class lock in getInstance.
     */
    private static WarWidgetsTracker singleton = null;

    /**
     * Cached result of isCellManager; null until the first call, then fixed for the life of the
     * tracker.
     */
    private Boolean _cellMgr = null;
    private AdminService _adminService = null;

    /**
     * Scales every sleep step in the install and update waits; start resets it to 10 and then
     * applies com.ibm.mashups.deployTimeout if that parses as an int.
     */
    private int timeoutMultiplier = 10;

    /**
     * Callback for visitModules; returning false stops the walk at once.
     */
    public interface IWarModuleVisitor {
        public boolean visitWarModule(WarModuleInfo warModuleInfo);
    }

    /**
     * Category node to the merged set of its widget entries. For each ObjectID the key is the
     * first node seen during a rebuild.
     */
    private final Map<WASWidgetCatalogCategoryNode, Set<WASWidgetCatalogEntryNode>> categories;
    /**
     * Maps a category ObjectID to the exact node used as the key in categories; both maps are
     * cleared and refilled together.
     */
    private final Map<ObjectID, WASWidgetCatalogCategoryNode> categoriesById;

    /**
     * Background thread that stops the app and then starts it again with a 12 s / 3 s timeout. A
     * failed stop does not prevent the start; a failed start is logged.
     */
    class ClusterHammer extends Thread {
        private final WarAppInfo warAppInfo;

        public ClusterHammer(WarAppInfo warAppInfo) {
            this.warAppInfo = warAppInfo;
        }

        /**
         * The stop result is ignored and its exception swallowed, so the start is tried even when
         * the stop fails.
         */
        public void run() {
            try {
                warAppInfo.stopApplication();
            } catch (DeployException e) {
            }
            try {
                if (!warAppInfo.startApplication(null, 12 * 1000, 3 * 1000))
                    LOGGER.log(Level.SEVERE, "WAS_ERROR_UNABLE_START_APP_1", warAppInfo.getName());
            } catch (DeployException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
    }

    /**
     * Every collection is a synchronized wrapper because notifications, deploy calls and readers
     * touch them from different threads.
     */
    private WarWidgetsTracker() {
        appInfos = Collections.synchronizedMap(new HashMap<String, WarAppInfo>());
        appsNotStarted = Collections.synchronizedSet(new HashSet<WarAppInfo>());
        categories = Collections.synchronizedMap(new HashMap<WASWidgetCatalogCategoryNode, Set<WASWidgetCatalogEntryNode>>());
        categoriesById = Collections.synchronizedMap(new HashMap<ObjectID, WASWidgetCatalogCategoryNode>());
    }

    /**
     * Registers the listener as the system identity, loads the apps and reads the timeout
     * multiplier, then marks the tracker started; a second call returns before doing any work.
     */
    public void start() {
        // start to listen for app installations and uninstalls 
        boolean bIsLogging = LOGGER.isLoggable(LOG_LEVEL);
        if (bIsLogging) {
            LOGGER.entering(LOG_CLASS, "start()", new Object[] {});
        }
        // An early return here skips the exiting trace as well.
        if (bStarted) {
            return;
        }

        try {
            // runAsSystem makes the registration run with system authority whatever the caller's
            // identity.
            SecurityContext.runAsSystem(new PrivilegedExceptionAction()
            {
                public Object run() throws Exception {
                    boolean bProblem = true;
                    try {
                        // If registration reports false or throws, the code waits 1 s and retries
                        // once with the extra true argument. A failure of the retry is logged, and
                        // the apps are still loaded below.
                        bProblem = !WASAdminService.getInstance().addAppManagementNotificationFilter(null, WarWidgetsTracker.this);
                    } catch (Throwable t) {
                        // A throw counts the same as a false result, so both lead to the delayed
                        // retry below.
                        bProblem = true;
                    }
                    if (bProblem) {
                        Thread.sleep(1 * 1000);
                        if (!WASAdminService.getInstance().addAppManagementNotificationFilter(null, WarWidgetsTracker.this, true))
                            LOGGER.log(Level.SEVERE, "WAS_WIDGET_TRACKER_NO_LISTENER_0");
                    }
                    return null;
                }
            });

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "WAS_WIDGET_TRACKER_NO_LISTENER_0", e);
        }

        // Runs even when both registration attempts failed, so the registry is filled but may not
        // be kept current by notifications.
        loadApps();

        // get timeout scale multiplier, used to scale the wait timeout for app install, app uninstall, and app distribution
        timeoutMultiplier = 10;
        // The value is a plain integer; for example "5" makes the first install poll sleep 500 ms
        // instead of 1 s. A non-numeric value prints a stack trace and keeps 10.
        String multiplier = Platform.getInstance().getConfigService().getString("com.ibm.mashups.deployTimeout");
        if (multiplier != null && multiplier.length() > 0) {
            try {
                timeoutMultiplier = Integer.parseInt(multiplier);
            } catch (NumberFormatException e1) {
                e1.printStackTrace();
            }
        }

        // Set only after loading and configuration, so a failure earlier in this method leaves the
        // tracker startable again.
        bStarted = true;

        if (bIsLogging) {
            LOGGER.exiting(LOG_CLASS, "start()");
        }
    }

    /**
     * start runs inside the class lock, so a concurrent caller waits until the first one has
     * finished the whole startup and then gets the same instance.
     */
    public static WarWidgetsTracker getInstance() {
        synchronized (WarWidgetsTracker.class) {
            if (singleton == null) {
                singleton = new WarWidgetsTracker();
                singleton.start();
            }
            return singleton;
        }
    }

    /**
     * Empties all four collections and clears bStarted so start can run again; the singleton
     * reference itself is kept.
     */
    public void stop() {
        appInfos.clear();
        appsNotStarted.clear();
        categories.clear();
        categoriesById.clear();
        bStarted = false;
    }

    /**
     * Clears the app and category maps, lists the applications on the target, loads either all of
     * them or only those named in com.ibm.mashups.themeApps, then rebuilds the categories.
     * appsNotStarted is not cleared here.
     */
    private void loadApps() {

        boolean bIsLogging = LOGGER.isLoggable(LOG_LEVEL);
        if (bIsLogging) {
            LOGGER.entering(LOG_CLASS, "loadApps()", new Object[] {});
        }

        appInfos.clear();
        categories.clear();
        categoriesById.clear();

        try {
            SecurityContext.runAsSystem(new PrivilegedExceptionAction()
            {
                public Object run() throws Exception {

                    Vector appNames;

                    // this is the master switch. If its false, then turn off the feature
                    String masterswitch = Platform.getInstance().getConfigService().getString(
                            "com.ibm.mashups.enableThemeApp");
                    // Only a case-insensitive "true" enables loading; any other value leaves the
                    // maps empty.
                    if (masterswitch.equalsIgnoreCase("true")) {

                        appNames = listApplications();

                        // Look for the parm that has names of the theme apps. If the parm exists, then
                        // we are going to process only those apps else we will check all apps

                        String[] themeapps = Platform.getInstance().getConfigService().getStrings(
                                "com.ibm.mashups.themeApps");
                        // Null means no filter. For example, with themeApps {"A", "B"} and
                        // deployed apps A and C, only A is loaded; B is ignored because it is not
                        // deployed.
                        ArrayList listOfApps = null;
                        if (themeapps != null && themeapps.length > 0) {
                            listOfApps = new ArrayList(themeapps.length);
                            for (String themeapp : themeapps) {
                                listOfApps.add(themeapp);
                                if (bIsLogging) {
                                    LOGGER.log(LOG_LEVEL, "Will look for themes in app {0}", themeapp);
                                }
                            }
                        }
                        for (int i = 0; i < appNames.size(); i++) {
                            String name = (String) appNames.get(i);
                            // The try wraps each app separately, so one failing app is logged and
                            // the rest still load.
                            try {
                                if (listOfApps == null) {

                                    if (bIsLogging) {
                                        LOGGER.log(LOG_LEVEL, "Inspecting all apps, current app {0}", name);
                                    }

                                    // we process all deployed apps
                                    loadApp(name);
                                } else if (listOfApps.contains(name)) {

                                    if (bIsLogging) {
                                        LOGGER.log(LOG_LEVEL, "Inspecting some apps, current app {0} matches!", name);
                                    }

                                    // we process only the selected app 
                                    loadApp(name);
                                }
                            } catch (Exception e) {
                                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                            }
                        }
                        // Rebuilt once, after every selected app has been loaded.
                        refreshCategories();
                    } // master switch

                    return null;
                } // end run
            });
        }
        catch (Throwable ex) {
            /* Get all exceptions */
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }

        if (bIsLogging) {
            LOGGER.exiting(LOG_CLASS, "loadApps()");
        }
    }

    /**
     * Startup loading passes loadExisting true; apps first seen through a notification are loaded
     * with false instead.
     */
    protected void loadApp(String appName) throws DeployException {
        loadApp(appName, true);
    }

    /**
     * A null name is ignored; an existing entry for the same name is replaced by a new WarAppInfo.
     */
    protected void loadApp(String appName, boolean loadExisting) throws DeployException {

        if (appName == null) {
            return;
        }

        WarAppInfo app = new WarAppInfo(appName, loadExisting);
        appInfos.put(appName, app);
    }

    /**
     * Removes the app from both registries, disposes it and rebuilds the categories; an unknown
     * name is logged as SEVERE and nothing else changes.
     */
    protected void unloadApp(String appName) {

        boolean bIsLogging = LOGGER.isLoggable(LOG_LEVEL);
        if (bIsLogging) {
            LOGGER.entering(LOG_CLASS, "unloadApp(appName)", new Object[] { appName });
        }

        if (appName == null) {
            return;
        }

        WarAppInfo appInfo = appInfos.get(appName);
        if (appInfo == null) {
            LOGGER.log(Level.SEVERE, "WAS_WIDGET_TRACKER_ERROR_1", new Object[] { appName });
            return;
        }

        appInfos.remove(appInfo.getName());
        appsNotStarted.remove(appInfo);

        // Disposal happens after removal, so no walk that starts afterwards can reach the disposed
        // app.
        appInfo.dispose();

        refreshCategories();

        if (bIsLogging) {
            LOGGER.exiting(LOG_CLASS, "unloadApp(appName)");
        }

    }

    /**
     * Rebuilds both category maps from scratch; readers running during the rebuild can see them
     * empty or partly filled.
     */
    public void refreshCategories() {
        // rebuild the categories and their widgets from the running war apps

        this.categories.clear();
        categoriesById.clear();

        // Only running apps contribute. A category that appears in several modules or apps is
        // merged into one widget set, and the set drops duplicate entries. The apps are copied
        // under the map's lock first, so a notification that adds or removes one meanwhile does
        // not break the walk.
        for (Iterator iterator = new ArrayList<WarAppInfo>(appInfos.values()).iterator(); iterator.hasNext();) {
            WarAppInfo warAppInfo = (WarAppInfo) iterator.next();

            if (!warAppInfo.isRunning()) {
                continue;
            }

            List appModules = warAppInfo.getModules();
            // The module list is locked while it is walked, the same lock visitModules uses.
            synchronized (appModules) {

                for (Iterator iterator2 = appModules.iterator(); iterator2.hasNext();) {

                    WarModuleInfo warModuleInfo = (WarModuleInfo) iterator2.next();

                    WASWidgetCatalogCategoryNode warCategories[] = warModuleInfo.getCategories();
                    // for all categories for the war
                    for (int i = 0; i < warCategories.length; i++) {
                        WASWidgetCatalogCategoryNode warCategory = warCategories[i];

                        // add the category if we havent seen it yet (by its id)
                        Set warCategoryWidgets = this.categories.get(categoriesById.get(warCategory.getObjectID()));
                        if (warCategoryWidgets == null) {
                            warCategoryWidgets = Collections.synchronizedSet(new HashSet());
                            // Only a category not seen before gets a new set, and it is keyed by
                            // this module's node.
                            this.categories.put(warCategory, warCategoryWidgets);
                            categoriesById.put(warCategory.getObjectID(), warCategory);
                        }

                        // for the category, add all widgets
                        Collection warWidgets = warModuleInfo.getWidgets(warCategory);
                        // Only the widgets this module assigns to this category are added, and the
                        // set drops entries already present.
                        warCategoryWidgets.addAll(warWidgets);

                    } // for categories
                } // for each app module info


            }

        } // for each war


    }

    /**
     * Settles pending apps first, then, holding the appInfos lock, hands each module of each
     * running app to the visitor in map order until the visitor returns false.
     */
    public void visitModules(IWarModuleVisitor moduleVisitor) {

        boolean bIsLogging = LOGGER.isLoggable(LOG_LEVEL);
        if (bIsLogging) {
            LOGGER.entering(LOG_CLASS, "visitModules(moduleVisitor)", new Object[] { moduleVisitor });
        }

        // Runs first so apps that have just become ready are included in the walk.
        updateAppsNotStarted();

        synchronized (appInfos) {
            for (Iterator iter = appInfos.values().iterator(); iter.hasNext();) {
                WarAppInfo warAppInfo = (WarAppInfo) iter.next();
                if (warAppInfo.isRunning() == false) {
                    continue;
                }

                List modules = warAppInfo.getModules();
                synchronized (modules) {
                    for (Iterator iter2 = modules.iterator(); iter2.hasNext();) {
                        WarModuleInfo warModuleInfo = (WarModuleInfo) iter2.next();
                        // Returning here also skips the exiting trace.
                        if (moduleVisitor.visitWarModule(warModuleInfo) == false) {
                            // the visitor asked to stop
                            return;
                        }
                    }
                }
            }
        }

        if (bIsLogging) {
            LOGGER.exiting(LOG_CLASS, "visitModules(moduleVisitor)");
        }

    }

    /**
     * Lists the names of the applications deployed on the admin service's target server through a
     * JMX proxy, passing the JVM default locale as the client locale.
     */
    private Vector listApplications() throws DeployException, Exception {
        final Hashtable optionsMap = new Hashtable();
        optionsMap.put("app.client.locale", Locale.getDefault());
        final AppManagement appman = AppManagementProxy.getJMXProxyForClient(WASAdminClient.getInstance().getAdminClient());
        final String target = WASAdminService.getInstance().getTargetName(WASAdminClient.getInstance().getAdminClient());

        final Vector appNames = appman.listApplications(target, optionsMap, null);
        return appNames;
    }

    /**
     * Reacts only to "websphere.admin.appmgmt" notifications that carry an AppNotification. An
     * unknown app is loaded first; then the task name and status decide what changes; every such
     * notification ends by settling appsNotStarted.
     */
    public void handleNotification(final Notification notification, final Object handback) {
        final boolean bIsLogging = LOGGER.isLoggable(LOG_LEVEL);
        if (bIsLogging) {
            LOGGER.entering(LOG_CLASS, "handleNotification(notification, handback)", new Object[] { notification, handback });
        }

        if (notification.getType().equals("websphere.admin.appmgmt")) {

            try {
                SecurityContext.runAsSystem(
                        new PrivilegedExceptionAction() {
                            public Object run() throws Exception {
                                // A notification without user data does nothing, not even the
                                // appsNotStarted update.
                                AppNotification note = (AppNotification) notification.getUserData();
                                if (note != null) {
                                    if ("Failed".equals(note.taskStatus)) {
                                        // A failed task only prints its message to stderr; the
                                        // dispatch below still runs.
                                        System.err.println(notification.getMessage());
                                    }
                                    String appName = WarUtils.getAppNameFromNotification(notification);
                                    WarAppInfo warAppInfo = getAppInfo(appName);

                                    // If there is no app info yet, add it.
                                    if (warAppInfo == null) {
                                        // loadExisting false marks an app first learned from a
                                        // notification. Because this runs before the task switch,
                                        // an uninstall notification for an unknown app creates an
                                        // entry that a Completed status then removes again.
                                        loadApp(appName, false);
                                        warAppInfo = getAppInfo(appName); // lets get app info again
                                    }

                                    if (warAppInfo != null) { // if no app then lets get out
                                        if ("InstallApplication".equals(note.taskName)) {
                                            // nothing to do for a completed install
                                        } else if ("UninstallApplication".equals(note.taskName)) {
                                            if ("Completed".equals(note.taskStatus)) {
                                                // A completed uninstall goes through unloadApp,
                                                // which also rebuilds the categories.
                                                unloadApp(appName);
                                            }
                                        } else if ("UpdateApplication".equals(note.taskName)) {
                                            if ("Completed".equals(note.taskStatus)) {
                                                // Only a completed update sets the flag; other
                                                // statuses leave it unchanged.
                                                warAppInfo.setUpdated(true);
                                            }
                                        } else if ("AppDistribution".equals(note.taskName)) {
                                            if ("Completed".equals(note.taskStatus)) {
                                                // The three distribution task names all set the same
                                                // flag, which the cluster waits in doInstall and
                                                // updateApplication poll through isDistributed.
                                                warAppInfo.setDistributed(true);
                                            }
                                        } else if ("AppDistributionAll".equals(note.taskName)) {
                                            if ("Completed".equals(note.taskStatus)) {
                                                warAppInfo.setDistributed(true);
                                            }
                                        } else if ("AppDistributionNode".equals(note.taskName)) {
                                            if ("Completed".equals(note.taskStatus)) {
                                                warAppInfo.setDistributed(true);
                                            }
                                        }
                                    }
                                    // Runs after every handled notification, whatever the task, so
                                    // an app becomes visible as soon as listenToApp accepts it.
                                    updateAppsNotStarted();

                                }

                                return null;
                            }
                        });
            }
            catch (Throwable ex) {
                /* Get all exceptions */
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }

            if (bIsLogging) {
                LOGGER.exiting(LOG_CLASS, "handleNotification(notification, handback)");
            }
        }

    }

    /**
     * Returns a new list of apps that are running and have widgets, built under the map lock so it
     * is a consistent snapshot.
     */
    public List<WarAppInfo> getWarAppInfoWithWidgets() {
        List<WarAppInfo> list = new ArrayList<WarAppInfo>();
        synchronized (appInfos) {
            for (Iterator iterator = appInfos.values().iterator(); iterator.hasNext();) {
                WarAppInfo warAppInfo = (WarAppInfo) iterator.next();
                if (warAppInfo.isRunning() && warAppInfo.hasWidgets()) {
                    list.add(warAppInfo);
                }
            }
            return list;
        }
    }

    /**
     * Returns the live map itself, for example so a caller can synchronize on it.
     */
    public Object getCategoriesSynch() {
        return categories;
    }

    /**
     * Settles pending apps, then returns a view backed by the live key set, so its size and
     * contents follow any later rebuild.
     */
    public ListModel getCategories() {
        updateAppsNotStarted();
        return new ListModel() {
            public Iterator<WASWidgetCatalogCategoryNode> iterator() {
                return categories.keySet().iterator();
            }

            public int size() {
                return categories.keySet().size();
            }
        };
    }

    public WASWidgetCatalogCategoryNode getCategory(ObjectID categoryID) {
        return categoriesById.get(categoryID);
    }

    /**
     * Returns a copy of the category's widget set; an unknown id or a missing set yields an empty
     * Vector instead of null.
     */
    public List<WASWidgetCatalogEntryNode> getWarWidgetEntryNodes(ObjectID categoryID) {

        WASWidgetCatalogCategoryNode category = categoriesById.get(categoryID);
        if (category != null) {
            Set list = categories.get(category);
            if (list != null) {
                return new ArrayList<WASWidgetCatalogEntryNode>(list);
            }
        }
        return new Vector<WASWidgetCatalogEntryNode>();
    }

    /**
     * A null name returns null instead of querying the map.
     */
    public WarAppInfo getAppInfo(String appName) {
        if (appName == null) {
            return null;
        }
        return appInfos.get(appName);
    }

    /**
     * Picks a context root when none is given, refuses one already used by a running module, wraps
     * the file into an EAR for that root and installs it through doInstall.
     */
    public void installApplication(DeploymentResult result, File contentsFile, String componentIdentifier, String contextRoot)
            throws DeployException {
        final boolean bIsLogging = LOGGER.isLoggable(LOG_LEVEL);
        if (bIsLogging) {
            LOGGER.entering(LOG_CLASS, "installApplication(result, contentsFile, componentName, contextRoot)", new Object[] { result, contentsFile, componentIdentifier, contextRoot });
        }

        // For example, componentIdentifier "my widget" gives "/widgets/my_widget", which is also
        // reported back in the deployment result.
        if (contextRoot == null) {
            contextRoot = getContextRoot(componentIdentifier);
            if (bIsLogging) {
                LOGGER.log(LOG_LEVEL, "WAR_DEPLOY_INFO_CONTEXT_ROOT_1", contextRoot);
            }
            result.addMessage("WAR_DEPLOY_INFO_CONTEXT_ROOT_1", new Object[] { contextRoot }, "com.ibm.mm.was.core.resources.Messages", getClass().getClassLoader());
        }

        // The clash check only sees modules of running apps, because visitModules skips the
        // others.
        WarModuleInfo warModuleInfo = getWARModuleInfo(contextRoot);
        if (warModuleInfo != null) {
            throw new DeployException("WAR_MODULEINFO_TRACKER_CTXROOT_EXIST_ERROR_1", new Object[] { contextRoot }, "com.ibm.mm.was.core.resources.Messages", getClass().getClassLoader());
        }

        String earFileName = WarUtils.toEarFile(contentsFile, contextRoot);
        doInstall(earFileName, componentIdentifier);
        if (bIsLogging) {
            LOGGER.exiting(LOG_CLASS, "installApplication(result, contentsFile, componentName, contextRoot)");
        }

    }

    /**
     * Adds a leading slash when missing, for example "widgets/foo" becomes "/widgets/foo", and
     * returns the first visited module with exactly that root, or null. The one-slot array lets
     * the anonymous visitor hand back its result.
     */
    private WarModuleInfo getWARModuleInfo(final String contextRoot) {
        final WarModuleInfo[] retModules = new WarModuleInfo[1];
        final String contextRootWithSlash;
        if (contextRoot.charAt(0) == '/') {
            contextRootWithSlash = contextRoot;
        } else {
            contextRootWithSlash = "/" + contextRoot;
        }

        this.visitModules(new IWarModuleVisitor() {
            public boolean visitWarModule(WarModuleInfo warModuleInfo) {
                if (contextRootWithSlash.equals(warModuleInfo.getContextRoot())) {
                    // Returning false ends the walk at the first match.
                    retModules[0] = warModuleInfo;
                    return false;
                }
                return true;
            }
        });

        return retModules[0];
    }

    /**
     * Uploads the EAR when needed, registers a per-app filter, installs with all modules mapped to
     * the target, waits for the app to reach appsNotStarted, then starts it: on a cluster after a
     * distribution wait and with a background stop-and-start, otherwise after fixed pauses. The
     * per-app filter is always removed in finally.
     */
    private void doInstall(final String earFileName, final String componentIdentifier)
            throws DeployException {
        final boolean bIsLogging = LOGGER.isLoggable(LOG_LEVEL);
        if (bIsLogging) {
            LOGGER.entering(LOG_CLASS, "doInstall(earFileName, componentName)", new Object[] { earFileName, componentIdentifier });
        }

        AdminClient adminClient = null;

        try {

            String earFileNameOnServer = null;

            adminClient = WASAdminClient.getInstance().getAdminClient();

            AppManagement appman = AppManagementProxy.getJMXProxyForClient(adminClient);

            if (bIsLogging) {
                LOGGER.log(LOG_LEVEL, "Starting application install for {0}", componentIdentifier);
            }
            // copy to server
            earFileNameOnServer = copyToServer(adminClient, earFileName);

            // register a listener for the install notifications of this app
            WASAdminService.getInstance().addAppNotificationFilter(adminClient, this, componentIdentifier);

            // The properties are copied into a new Hashtable so that adding moduleToServer below
            // leaves the shared properties map unchanged.
            Map installProperties = WASAdminService.getInstance().getInstallProperties();
            Hashtable prefs = new Hashtable(installProperties);

            // map all modules to the target server
            String server = WASAdminService.getInstance().getTargetName(adminClient);
            Hashtable moduleServer = new Hashtable();
            // The "*" key maps every module of the EAR to the one target server.
            moduleServer.put("*", server);
            prefs.put("moduleToServer", moduleServer);

            // Nothing here reports when the app is ready; the loop below waits until an entry with
            // this name is added through addAppNotStarted.
            appman.installApplication(earFileNameOnServer, componentIdentifier, prefs, null);

            // lets wait until we know app is installed. The listener will get called.
            long start = System.currentTimeMillis();
            long now = start;
            long sleepCount = 1;
            WarAppInfo foundAppInfo = null;
            long sleeptime = getDeployTimeout();
            // Polls until the app shows up in appsNotStarted. The wait grows by one step each
            // pass: 100 * timeoutMultiplier * n ms, so at the default multiplier of 10 it is 1 s,
            // 2 s, 3 s and so on. About 24 checks fit in the default 300000 ms timeout. A timeout
            // of zero or less skips the loop, so foundAppInfo stays null.
            while (now < (start + sleeptime)) {
                Thread.sleep(100 * timeoutMultiplier * sleepCount++);
                now = System.currentTimeMillis();
                foundAppInfo = getAppNotStarted(componentIdentifier);
                if (foundAppInfo != null) {
                    break;
                }
            }

            // Decides the start strategy below and whether a timeout is an error.
            boolean isCluster = WASAdminService.getInstance().isCluster(adminClient);
            if (foundAppInfo == null) {
                if (bIsLogging) {
                    LOGGER.log(LOG_LEVEL, "WAS_ERROR_APP_INSTALL_TIMEOUT_1", componentIdentifier);
                }
                // Without a cluster a timeout throws; on a cluster it is only logged and the
                // method returns normally without starting anything.
                if (!isCluster)
                    throw new DeployException("WAS_ERROR_APP_INSTALL_TIMEOUT_1", new Object[] { componentIdentifier }, "com.ibm.mm.was.core.resources.Messages", getClass().getClassLoader());
                else
                    LOGGER.log(LOG_LEVEL, "In a cluster envirnoment a timeout is ok to happen. The app may need longer to start throughout the cluster.", componentIdentifier);
            } else {
                if (bIsLogging) {
                    LOGGER.log(LOG_LEVEL, "application successfully installed for {0}", componentIdentifier);
                }

                if (isCluster) {
                    // Wait for distribution again!
                    foundAppInfo.setDistributed(false);
                    Thread.sleep(500);
                    {
                        start = System.currentTimeMillis();
                        now = start;
                        sleepCount = 1;
                        while (now < (start + sleeptime)) {
                            // Steps are 50 * timeoutMultiplier * n ms, so 0.5 s, 1 s, 1.5 s at the
                            // default. Each pass asks for the distribution status, and the loop
                            // ends early only when a distribution notification has set the flag.
                            Thread.sleep(50 * timeoutMultiplier * sleepCount++);
                            now = System.currentTimeMillis();
                            appman.getDistributionStatus(componentIdentifier, new Hashtable(), null);
                            if (foundAppInfo.isDistributed()) {
                                break;
                            }
                        }
                    }

                    // start the application on each node
                    boolean bAppStarted = false;
                    sleepCount = 1;
                    if (foundAppInfo.isDistributed()) {
                        // At most four attempts, sleepCount 1 to 4, each after 125 *
                        // timeoutMultiplier ms (1.25 s at the default) and with arguments growing
                        // as 10000 * n and 300 * n.
                        while ((!bAppStarted) && sleepCount < 5) {
                            Thread.sleep(125 * timeoutMultiplier);

                            foundAppInfo.startApplication(null, 10000L * sleepCount, 300L * sleepCount);
                            bAppStarted = foundAppInfo.isRunning();

                            sleepCount++;
                        }
                    }

                    // Starts after 100 * timeoutMultiplier * 10 ms, 10 s at the default, whether
                    // or not distribution or the start attempts succeeded; doInstall returns
                    // without waiting for this thread.
                    ClusterHammer clusterHammer = new ClusterHammer(foundAppInfo);
                    Thread.sleep(100 * timeoutMultiplier * 10);
                    clusterHammer.start();
                } // end cluster
                else {
                    // Without a cluster nothing waits for distribution; the flag is set directly
                    // around two pauses of 250 * timeoutMultiplier ms, 2.5 s each at the default.
                    Thread.sleep(250 * timeoutMultiplier);
                    foundAppInfo.setDistributed(true);

                    Thread.sleep(250 * timeoutMultiplier);

                    // A failed start is retried once, after another pause, only if the app is
                    // still not running; a second failure is wrapped in a DeployException.
                    try {
                        foundAppInfo.startApplication(null);
                    }
                    catch (Throwable t) {

                        Thread.sleep(250 * timeoutMultiplier);

                        if (!foundAppInfo.isRunning()) {

                            try {
                                foundAppInfo.startApplication(null);
                            }
                            catch (Throwable t2) {
                                t2.printStackTrace();
                                throw new DeployException(t2);
                            }
                        } // did not start

                    } // end of try
                } // end of not cluster
            }
        }

        catch (AdminException e) {
            // Admin failures are logged and rethrown wrapped in a DeployException, so callers see
            // a single exception type.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new DeployException(e);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new DeployException(e);
        } finally {
            WASAdminService.getInstance().removeAppNotificationFilter(adminClient, this, componentIdentifier);
        }

        if (bIsLogging) {
            LOGGER.exiting(LOG_CLASS, "doInstall(earFileName, componentName)");
        }
    }

    /**
     * Spaces become underscores and "/widgets" is prefixed with exactly one slash before the name.
     * For example "/a b" gives "/widgets/a_b" and "abc" gives "/widgets/abc".
     */
    public String getContextRoot(String componentIdentifier) {
        // context roots always start with /widgets and have no spaces;
        // the component id is appended after a single slash
        String safeName = componentIdentifier.replace(" ", "_");
        String leadingSlash = "/";
        if (safeName.startsWith(leadingSlash)) {
            leadingSlash = "";
        }
        return "/widgets" + leadingSlash + safeName;
    }

    /**
     * The public entry that puts an app into the pending set that the install and update waits
     * search.
     */
    public void addAppNotStarted(WarAppInfo appInfo) {
        appsNotStarted.add(appInfo);
    }

    /**
     * Holding the set's lock, removes each app whose listenToApp returns true and rebuilds the
     * categories once per removed app.
     */
    void updateAppsNotStarted() {
        synchronized (appsNotStarted) {
            for (Iterator iterator = appsNotStarted.iterator(); iterator.hasNext();) {
                WarAppInfo warAppInfo = (WarAppInfo) iterator.next();
                if (warAppInfo.listenToApp()) {
                    iterator.remove();
                    refreshCategories();
                }

            }
        }
    }

    /**
     * A linear search by name that returns the first match, or null; the name must not be null.
     */
    private WarAppInfo getAppNotStarted(String deployedAppIdentifier) {
        synchronized (appsNotStarted) {
            for (Iterator iterator = appsNotStarted.iterator(); iterator.hasNext();) {
                WarAppInfo warAppInfo = (WarAppInfo) iterator.next();
                String identifier = warAppInfo.getName();
                if (deployedAppIdentifier.equals(identifier)) {
                    return warAppInfo;
                }
            }
            return null;
        }
    }

    /**
     * Requires an app already in the registry. It stops the app, settles the context root (the
     * given one, else the first module's, else a derived one), redeploys the new EAR, waits for
     * the app to reappear in appsNotStarted, then starts it.
     */
    public void updateApplication(DeploymentResult result, File contentsFile, String componentIdentifier, String contextRoot)
            throws DeployException {

        final boolean bIsLogging = LOGGER.isLoggable(LOG_LEVEL);
        if (bIsLogging) {
            LOGGER.entering(LOG_CLASS, "updateApplication(result, contentsFile, appName, contextRoot)", new Object[] { result, contentsFile, componentIdentifier, contextRoot });
        }

        WarAppInfo appInfo = getAppInfo(componentIdentifier);
        if (appInfo == null) {
            LOGGER.log(Level.SEVERE, "WAS_WIDGET_TRACKER_APP_NOT_LOADED_1", new Object[] { componentIdentifier });
            // An app not in the registry is logged and the method returns normally, without
            // deploying anything.
            return;
        }
        AdminClient adminClient = null;

        try {
            // A stop that returns false aborts the update before anything is copied or redeployed.
            if (!appInfo.stopApplication()) {
                throw new DeployException("WAS_ERROR_UNABLE_STOP_APP_1", new Object[] { componentIdentifier }, "com.ibm.mm.was.core.resources.Messages", getClass().getClassLoader());
            }

            if (contextRoot == null) {
                // With no modules the root is derived from the identifier as for a first install;
                // otherwise the first module keeps its existing root.
                if (appInfo.getModules().isEmpty()) {
                    contextRoot = getInstance().getContextRoot(componentIdentifier);
                } else {
                    WarModuleInfo firstModule = appInfo.getModules().get(0);
                    contextRoot = firstModule.getContextRoot();
                }
            }

            String earFileNameOnServer = null;

            adminClient = WASAdminClient.getInstance().getAdminClient();

            AppManagement appman = AppManagementProxy.getJMXProxyForClient(adminClient);

            String earFileName = WarUtils.toEarFile(contentsFile, contextRoot);

            // copy to server
            earFileNameOnServer = copyToServer(adminClient, earFileName);

            // register a listener for the notifications of this app
            WASAdminService.getInstance().addAppNotificationFilter(adminClient, this, componentIdentifier);

            Map installProperties = WASAdminService.getInstance().getInstallProperties();
            Hashtable prefs = new Hashtable(installProperties);

            // map all modules to the target server
            String server = WASAdminService.getInstance().getTargetName(adminClient);
            Hashtable moduleServer = new Hashtable();
            moduleServer.put("*", server);
            prefs.put("moduleToServer", moduleServer);

            // Redeploys under the same identifier, with the same module-to-server mapping as an
            // install.
            appman.redeployApplication(earFileNameOnServer, componentIdentifier, prefs, null);

            // lets wait until we know app is install then continue
            long start = System.currentTimeMillis();
            long now = start;
            long sleepCount = 1;
            WarAppInfo foundAppInfo = appInfo;
            long sleeptime = getDeployTimeout();
            // This wait uses 50 * timeoutMultiplier * n ms, which is 0.5 s, 1 s and so on at the
            // default. If the timeout is zero or less the loop never runs and the update continues
            // with the existing appInfo.
            while (now < (start + sleeptime)) {
                Thread.sleep(50 * timeoutMultiplier * sleepCount++);
                now = System.currentTimeMillis();
                foundAppInfo = getAppNotStarted(componentIdentifier);
                if (foundAppInfo != null) {
                    break;
                }
            }

            // Unlike an install, a timeout here throws on clusters too.
            if (foundAppInfo == null) {
                if (bIsLogging) {
                    LOGGER.log(LOG_LEVEL, "WAS_ERROR_APP_UPDATE_TIMEOUT_1", componentIdentifier);
                }
                throw new DeployException("WAS_ERROR_APP_UPDATE_TIMEOUT_1", new Object[] { componentIdentifier }, "com.ibm.mm.was.core.resources.Messages", getClass().getClassLoader());
            }
            if (bIsLogging) {
                LOGGER.log(LOG_LEVEL, "application successfully updated for {0}", componentIdentifier);
            }

            if (WASAdminService.getInstance().isCluster(adminClient)) {
                // Same distribution wait as an install, but with steps of 100 * timeoutMultiplier
                // * n ms, which is 1 s, 2 s, 3 s at the default.
                foundAppInfo.setDistributed(false);
                Thread.sleep(1000);
                {
                    start = System.currentTimeMillis();
                    now = start;
                    sleepCount = 1;
                    while (now < (start + sleeptime)) {
                        Thread.sleep(100 * timeoutMultiplier * sleepCount++);
                        now = System.currentTimeMillis();
                        appman.getDistributionStatus(componentIdentifier, new Hashtable(), null);
                        if (foundAppInfo.isDistributed()) {
                            break;
                        }
                    }
                }

                Thread.sleep(1000);

                // start the application on each node
                if (foundAppInfo.isDistributed()) {
                    sleepCount = 1;
                    boolean bAppStarted = false;

                    // Up to four start attempts, waiting 1 s, 2 s, 3 s and 4 s at the default
                    // multiplier before each.
                    while ((!bAppStarted) && sleepCount < 5) {
                        Thread.sleep(100 * timeoutMultiplier * sleepCount);

                        foundAppInfo.startApplication(null, 10000L * sleepCount, 300L * sleepCount);
                        bAppStarted = foundAppInfo.isRunning();
                        sleepCount++;
                    }
                }

                Thread.sleep(1000);

            } else {
                // Without a cluster the flag is set directly and a single start is tried after 100
                // * timeoutMultiplier ms; a failure goes to the catch below.
                foundAppInfo.setDistributed(true);

                Thread.sleep(100 * timeoutMultiplier);

                foundAppInfo.startApplication(null);

            }
        }

        catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new DeployException(e);
        } finally {
            // as in doInstall, the per-app filter registered above does not stay attached
            WASAdminService.getInstance().removeAppNotificationFilter(adminClient, this, componentIdentifier);
        }
        if (bIsLogging) {
            LOGGER.exiting(LOG_CLASS, "updateApplication(result, contentsFile, appName, contextRoot)");
        }
    }

    /**
     * Read on every call. "deploy.timeout" defaults to "300000"; a value that does not parse also
     * falls back to 300000 ms, five minutes. For example "60000" allows one minute per wait loop.
     */
    private long getDeployTimeout() {
        // allow a long time for large WARs to get deployed; configurable via deploy.timeout
        String sTimeOut = Platform.getInstance().getConfigService().getString("deploy.timeout", String.valueOf(300000L));
        long lTimeout = 1000L * 60L * 5L;
        try {
            lTimeout = Long.parseLong(sTimeOut);
        } catch (Throwable t) {
            lTimeout = 1000L * 60L * 5L;
        }

        return lTimeout;
    }

    /**
     * Uploads the EAR and returns its path on the server only when isCellManager is true;
     * otherwise the local path comes back unchanged. Any failure is rethrown from finally wrapped
     * in a DeployException.
     */
    public String copyToServer(AdminClient adminClient, String earFileName) throws DeployException {

        String earFileNameOnServer = earFileName;
        Throwable t = null;
        // Copy to server

        try {
            if (isCellManager()) {
                adminClient.getConnectorProperties();

                earFileNameOnServer = uploadFile(adminClient, earFileName);
            }

        }
        catch (AdminException ae) {
            t = ae;
        } catch (MalformedObjectNameException mone) {
            t = mone;
        } catch (ConnectorException e) {
            t = e;
        } 
        catch (Throwable e) {
            e.printStackTrace(System.err);
            t = e;
        }
        finally {
            if (t != null) {
                throw new DeployException(t);
            }

        }

        return earFileNameOnServer;

    }

    /**
     * Uploads the file under its own name to the server staging location and builds the server
     * path, taking the separator style from the staging path. For example "C:\stage" and "app.ear"
     * give "C:\stage\app.ear", while "/tmp/stage/" gives "/tmp/stage/app.ear".
     */
    private String uploadFile(AdminClient adminClient, String localSourceFileName) throws Exception {
        FileTransferClient ftc = FileTransferFactory.getFileTransferClient(adminClient);
        String stageDir = ftc.getServerStagingLocation();

        File localSrcFile = new File(localSourceFileName);
        String uploadTempFileName = localSrcFile.getName();
        ftc.uploadFile(localSrcFile, uploadTempFileName);

        String fs = File.separator;
        // If installing from a remote client, look for the right file separator to use
        // and make sure stageDir (upload location name) really ends with a separator
        if (stageDir != null) {
            if (stageDir.indexOf("/") >= 0)
                fs = "/";
            else
                fs = "\\";
        }

        if (!(stageDir.endsWith("/") || stageDir.endsWith("\\"))) {
            stageDir += fs;
        }
        return stageDir + uploadTempFileName;
    }

    /**
     * True only when the process type is "ManagedProcess"; the answer is computed once and cached
     * in _cellMgr.
     */
    private boolean isCellManager() throws MalformedObjectNameException, ConnectorException {
        if (_cellMgr == null) {
            String processType = getProcessType();
            if ("ManagedProcess".equals(processType))
                _cellMgr = Boolean.TRUE;
            else
                _cellMgr = Boolean.FALSE;
        }

        return _cellMgr.booleanValue();
    }

    /**
     * Looks up the admin service on first use and keeps it in _adminService for later calls.
     */
    protected String getProcessType() {
        if (_adminService == null)

            _adminService = AdminServiceFactory.getAdminService();

        return _adminService.getProcessType();

    }

}
