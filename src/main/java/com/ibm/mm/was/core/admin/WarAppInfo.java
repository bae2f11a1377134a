package com.ibm.mm.was.core.admin;

import com.ibm.mm.framework.Platform;
import com.ibm.mm.framework.log.Log;
import com.ibm.mm.framework.log.LogMgr;
import com.ibm.mm.framework.util.StringUtil;
import com.ibm.mm.was.core.internal.utils.WarUtils;
import com.ibm.mm.widgets.deployment.DeployException;
import com.ibm.mm.widgets.deployment.DeploymentResult;
import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.application.AppManagement;
import com.ibm.websphere.management.application.AppManagementProxy;
import com.ibm.websphere.management.application.client.AppDeploymentTask;
import com.ibm.ws.security.core.SecurityContext;

import java.io.File;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * This class represents the state of an application existing in the Application Server that was possibly deployed from a portable widget
 */
public class WarAppInfo implements NotificationListener {

	/**
	 * Upper bound for every wait in this class: 300000 ms is five minutes.
	 */
	private static final int TIMEOUT_MILLIS = 300000;
	private static final int SLEEP_TIME = 50;	// Base time in milliseconds to wait between polls, scaled by timeoutMultiplier
    private static final String COPYRIGHT =
        "Licensed Materials - Property of Example Corp., " + //$NON-NLS-1$
        ", " + //$NON-NLS-1$
        "(C) 5724-U69 Copyright Example Corp. 2008, 2010 - All Rights reserved. " + //$NON-NLS-1$
        "US Government Users Restricted Rights - Use, duplication or disclosure " + //$NON-NLS-1$
        "restricted by GSA ADP Schedule Contract with Example Corp.";
    private static LogMgr logger = Log.get(WarAppInfo.class);

	private final String appName;
	private File earDestination = null;
	/*
	 * The following list should only be created once and maintain its identity until this object is disposed
	 */
	private final List<WarModuleInfo> modules;
	// Set by notifications on another thread while deploy threads poll them.
	private volatile boolean running;
	private volatile boolean updated = false;
	private volatile boolean distributed = false;
	/**
	 * Shared by all instances. -1 means the setting has not been read yet. Each of update, start
	 * and stop reads it on first use; 5 applies when the setting is missing, empty or not a
	 * number, giving 50 * 5 = 250 ms per poll.
	 */
	private static int timeoutMultiplier = -1;

	/**
	 * Note that the corresponding application may not yet exist
	 * @param appName	the name of this application
	 * @throws DeployException if the application information can't be loaded
	 */
    public WarAppInfo (String appName) throws DeployException {
    	this(appName, false);
    }

	/**
	 * Note that the corresponding application may not yet exist
	 * @param appName	the name of this application
	 * @param loadExisting	whether to load the information of an already installed application
	 * @throws DeployException if the application information can't be loaded
	 */
    public WarAppInfo (String appName, boolean loadExisting) throws DeployException {
    	// Lists from Collections.synchronizedList must be iterated inside synchronized (modules),
    	// as setRunning and hasWidgets do.
    	modules = Collections.synchronizedList(new ArrayList<WarModuleInfo>());
    	this.appName = appName;
    	// Without loading, the application is handed to the tracker as not started. The same
    	// happens when loading finds no application MBean.
    	if (!loadExisting) {
    		WarWidgetsTracker.getInstance().addAppNotStarted(this);
    	}
		else {
	    	try {
	    		if (loadAppInfo()) {
		        	listenToApp();
	    		} 
	    		else {
		    		WarWidgetsTracker.getInstance().addAppNotStarted(this);
	    		}
	    			
			} catch (DeployException e) {
				throw e;
			} catch (Exception e) {
				throw new DeployException(e);
			}
		}
    }

	public boolean listenToApp() {
		// Once the application is known to be running, nothing is registered again.
		if (running) {
			return true;	// we're well...
		}
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry("listenToApp", appName);
		}
    	try {
    		WASAdminClient adminClient = WASAdminClient.getInstance();
    		// Any failure to register the filter is swallowed, so running stays false and the
    		// caller simply sees false.
    		running = WASAdminService.getInstance().addAppNotificationFilter(adminClient.getAdminClient(true), this, appName);
    	} catch (Exception e) {
    	}
    	// earDestination is set only after the EAR location checks pass, so this reload runs only
    	// until one load succeeds. Modules are therefore not added twice.
    	if (earDestination == null) {
        	/*
        	 * Call loadAppInfo similar to how the constructor does in case we missed the application start.
        	 */
            try {
		    	SecurityContext.runAsSystem(new PrivilegedExceptionAction() {
		    		public Object run() throws Exception {
		    			if (!loadAppInfo()) {
		    				running = false;
		    			}
						return null;
		    		}
		    	});
	    	} catch (Exception e) {
    	    	// Something unexpected happened.  An IOException or ObjectInstanceNotFound Exception
	    		// should have been caught by the callee and converted to a DeployException. 
	    		e.printStackTrace();
	    	}
    	}
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit("listenToApp", running);
		}
    	return running;
	}
	
	private void unlistenToApp() {
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry("unlistenToApp", appName);
		}
    	// The filter is removed whether or not the application is running.
		WASAdminService.getInstance().removeNotificationFilter(this, "WebSphere:type=Application,name=" + appName + ",*"); //$NON-NLS-1$ //$NON-NLS-2$
		running = false;
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit("unlistenToApp", running);
		}
	}
	
	/**
	 * Updates the running state of this application from application state notifications
	 * @param notification		the received notification
	 * @param mbean				the handback object
	 */
	public void handleNotification (Notification notification, Object mbean) {
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry("handleNotification", new Object[] {notification, mbean}); //$NON-NLS-1$
		}
		// Types other than stopped, running and failed are ignored and leave the state unchanged.
		final boolean stopped = notification.getType().equals("j2ee.state.stopped"); //$NON-NLS-1$
		final boolean start = notification.getType().equals("j2ee.state.running"); //$NON-NLS-1$
		
		final boolean failed = notification.getType().equals("j2ee.state.failed"); //$NON-NLS-1$
		if (start || stopped) {
            if (start) {
            	setRunning(true);
            }
            else {
            	// check whether the application mbean is still there after a short delay
    	    	try {
    	    		ObjectName appQuery = new ObjectName("WebSphere:type=Application,name=" + appName + ",*"); //$NON-NLS-1$ //$NON-NLS-2$
    				Thread.sleep(2000);
    				Set mbsetBeans = WASAdminClient.getInstance().getAdminClient().queryNames(appQuery, null);
    				if (mbsetBeans != null && !mbsetBeans.isEmpty()) {
    		        	Iterator nameIterator = mbsetBeans.iterator();
    		        	if (nameIterator != null && nameIterator.hasNext()) {
		            		setRunning(true);
    		        	}
    		        	else {
		            		setRunning(false);
    		        	}
    				} else {
	            		setRunning(false);
    				}
	    		}
	    		catch (Exception x) {
					setRunning(false);
	    		}
            }
            // Categories are refreshed after every state change handled here.
            WarWidgetsTracker.getInstance().refreshCategories();
		}
		else if (failed) {
			System.err.println(notification.getMessage());
			setRunning(false);
		    WarWidgetsTracker.getInstance().refreshCategories();
		}
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit("handleNotification");
		}
	}

	/**
	 * Gets the name of this application supported by Application Server
	 * @return	the name of this application
	 */
	public String getName () {
		return appName;
	}

	// if this method returns false, no application mbean was found
    private boolean loadAppInfo() throws Exception {
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry("loadAppInfo", appName);
		}
    	final String LOCALE = "app.client.locale"; //$NON-NLS-1$
    	final String CELL_NAME = "cell.name"; //$NON-NLS-1$
		/*
		 * First, we'll check for the existence of application mbean
		 */
	  	Iterator nameIterator = WASAdminClient.getInstance().getAdminClient().queryNames(new ObjectName("WebSphere:type=Application,name=" + appName + ",*"), null).iterator(); //$NON-NLS-1$ //$NON-NLS-2$
	  	if (nameIterator != null && nameIterator.hasNext()) {
	      	Hashtable appContext = new Hashtable();
	       	appContext.put(LOCALE, Locale.getDefault());
	       	appContext.put(CELL_NAME, WASAdminService.getInstance().getAdminService().getCellName());
	       	
	    		AppManagement amProxy = AppManagementProxy.getJMXProxyForClient(WASAdminClient.getInstance().getAdminClient());
	    		Hashtable optionSet = new Hashtable();
	       	Vector appInfo = amProxy.getApplicationInfo(appName, optionSet, (new Session()).toString());   // gets the deployment options
	    		AppDeploymentTask appSettings = WarUtils.getAppDeploymentTask(appInfo, "AppDeploymentOptions"); //$NON-NLS-1$
	    		WarUtils.checkValue(appSettings, "WAR_APP_INFO_NO_OPTIONS_0"); //$NON-NLS-1$
		     	String value = WarUtils.getColumnValue(appSettings, "installed.ear.destination"); //$NON-NLS-1$
		     	WarUtils.checkValue(value, "WAR_APP_INFO_NO_EAR_LOCATION_0"); //$NON-NLS-1$
	      		// Backslashes are turned into forward slashes before expansion, so Windows-style
	      		// stored paths become usable file paths.
	      		String earPath = WarUtils.expand(value.replace('\\', '/'));
	    		earDestination = new File(earPath);
	    		WarUtils.checkValue(earDestination.exists(), "WAR_APP_INFO_BAD_EAR_LOCATION_1", earPath); //$NON-NLS-1$
	      		
	      		
	    		AppDeploymentTask modulesSettings = WarUtils.getAppDeploymentTask(appInfo, "MapModulesToServers"); //$NON-NLS-1$
	    		if (modulesSettings != null) {
	      			WarModuleInfo moduleInfo;
		     		int x = WarUtils.getRows(modulesSettings);
		      		// Deployment task rows are numbered from 1, so the loop runs 1..x inclusive.
		      		// The context-root task is looked up again for each row, and its absence fails
		      		// the load.
		      		for (int i = 1; i <= x; i++) {
		      			moduleInfo = new WarModuleInfo(earDestination, appName, modulesSettings, i);
		      			moduleInfo.setContextRootInfo((AppDeploymentTask)WarUtils.checkValue(WarUtils.getAppDeploymentTask(appInfo, "CtxRootForWebMod"), "WAR_APP_INFO_NO_CTX_ROOT_0"), i); //$NON-NLS-1$ //$NON-NLS-2$
		      			modules.add(moduleInfo);
		      		}
	    		}
	    		if (logger.isTraceEntryExitEnabled()) {
	    			logger.traceExit("loadAppInfo");
	    		}
			return true;
	  	}
	  	return false;
	}

	public void setRunning (boolean isRunning) {
		running = isRunning;
		// Only the cached objects are dropped. The module list itself keeps its identity and
		// contents.
		if (!isRunning) {
			/*
			 * If this application is not running, we clear out all references to the cached MXBeans so that the GC can free up the memory.
			 */
	    	synchronized (modules) {
	    		Iterator currentModules = modules.iterator();
	    		WarModuleInfo currentModule;
    			while (currentModules.hasNext()) { 
    				currentModule = (WarModuleInfo) currentModules.next();
    				currentModule.clearCachedObjects();	// clear out the mbeans now
				}
	    	}
		}
	}
	
	public boolean isRunning () {
		return running;
	}
	
    public void updateApplication(DeploymentResult result, File earSource, String select_ctx_root) throws DeployException {
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry("updateApplication", new Object[] {earSource, select_ctx_root}); //$NON-NLS-1$
		}
    	
    	// Read here because a redeploy sleeps SLEEP_TIME * timeoutMultiplier between polls.
    	if (timeoutMultiplier < 1) {
    		timeoutMultiplier  = 5;
    		String globalTimeout = Platform.getInstance().getConfigService().getString("com.ibm.mashups.deployTimeout"); //$NON-NLS-1$
    		if (globalTimeout != null && globalTimeout.length() > 0) {
    			try {
    				timeoutMultiplier = Integer.parseInt(globalTimeout);
    			}
    			catch (NumberFormatException ignored) {
    				ignored.printStackTrace();
    			}
    		}
    	}    	
    	try {

	    	/*
	    	 *  Stop the app
	    	 */
	    	if (!stopApplication()) {
	      		throw new DeployException(
	    				"WAS_ERROR_UNABLE_STOP_APP_1", //$NON-NLS-1$ 
	    				new Object[] {appName}, 
	    				"com.ibm.mm.was.core.resources.Messages", //$NON-NLS-1$
	    				getClass().getClassLoader());
	    	}
	    	
	    	// Without an explicit context root, the tracker's value is used when no modules are
	    	// loaded. Otherwise the first module's root is used.
	    	if (select_ctx_root == null) {
		    	if (modules.isEmpty()) {
		    		select_ctx_root = WarWidgetsTracker.getInstance().getContextRoot(appName);
		    	}
		    	else {
		    		select_ctx_root = modules.get(0).getContextRoot();
		    	}
	    	}
	
	    	// The flag is cleared before redeploying, so a value left over from an earlier update
	    	// cannot end the wait below. Only a later setUpdated(true) from outside ends it early.
	    	setUpdated(false);
    		AdminClient adminClient = WASAdminClient.getInstance().getAdminClient();
      		AppManagement amProxy = AppManagementProxy.getJMXProxyForClient(adminClient);
      		Hashtable properties = new Hashtable(WASAdminService.getInstance().getInstallProperties());	// copy them because we're going to modify it
      		String targetServer = WASAdminService.getInstance().getTargetName(adminClient);
	    	
			Hashtable moduleToServerMap = new Hashtable();
			// "*" maps every module to the single target server.
			moduleToServerMap.put("*", targetServer); //$NON-NLS-1$
			properties.put("moduleToServer", moduleToServerMap); //$NON-NLS-1$
	      		
	    	amProxy.redeployApplication(WarUtils.toEarFile(earSource, select_ctx_root), appName, properties, null);
			long startTime = System.currentTimeMillis();
			long currentTime = startTime;
			
			// wait until the update has been reported or the timeout has passed
			while ((currentTime) < (startTime + TIMEOUT_MILLIS) && (!updated)) {
				Thread.sleep(SLEEP_TIME * timeoutMultiplier);
				currentTime = System.currentTimeMillis();
			}
			
			if (!updated) {
	    		if (logger.isTraceDebugEnabled()) {
	    			logger.traceDebug("updateApplication", "WAS_ERROR_APP_UPDATE_TIMEOUT_1", new Object[] {appName}); //$NON-NLS-1$ //$NON-NLS-2$
	    		}
	      		throw new DeployException(
	    				"WAS_ERROR_APP_UPDATE_TIMEOUT_1", //$NON-NLS-1$ 
	    				new Object[] {appName}, 
	    				"com.ibm.mm.was.core.resources.Messages", //$NON-NLS-1$
	    				getClass().getClassLoader());
			}
	    	
			if (logger.isTraceDebugEnabled()) {
				logger.traceDebug("updateApplication", StringUtil.format("application successfully updated for {0}", appName)); //$NON-NLS-1$ //$NON-NLS-2$
			}
	    	// The result of the start is not checked. The update counts as done once the redeploy
	    	// is reported.
	    	startApplication(null);
    	} catch (Exception e) {
    		if (logger.isErrorEnabled()) {
    			logger.error("updateApplication", e.getMessage(), null); //$NON-NLS-1$
	    		e.printStackTrace();
    		}
    		// Every failure, including the DeployExceptions thrown above, is wrapped in a new
    		// DeployException.
    		throw new DeployException(e);
    	}
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit("updateApplication"); //$NON-NLS-1$
		}
    }

    public boolean startApplication(String select_ctx_root) throws DeployException {
    	return startApplication(select_ctx_root, -1, -1);
    }
    
    public boolean startApplication(String select_ctx_root, final long minTimeout, final long sleep) throws DeployException {
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry("startApplication"); //$NON-NLS-1$
		}
    	if (timeoutMultiplier < 1) {
    		timeoutMultiplier  = 5;
    		String globalTimeout = Platform.getInstance().getConfigService().getString("com.ibm.mashups.deployTimeout"); //$NON-NLS-1$
    		if (globalTimeout != null && globalTimeout.length() > 0) {
    			try {
    				timeoutMultiplier = Integer.parseInt(globalTimeout);
    			}
    			catch (NumberFormatException ignored) {
    				ignored.printStackTrace();
    			}
    		}
    	}  
    	
    	// The multiplier is initialised before this early return, so it is set even when no start
    	// is needed.
    	if (isRunning()) {	// if we think the app is running, peace out
    		return true;
    	}
    	
        try {
    		AdminClient adminClient = WASAdminClient.getInstance().getAdminClient();
    		AppManagement amProxy = AppManagementProxy.getJMXProxyForClient(adminClient);
      		Hashtable properties = new Hashtable(WASAdminService.getInstance().getStartProperties());  
    		
    		String targetServer = WASAdminService.getInstance().getTargetName(adminClient);
    		Hashtable moduleToServerMap = new Hashtable();
    		moduleToServerMap.put("*", targetServer); //$NON-NLS-1$
    		properties.put("moduleToServer", moduleToServerMap); //$NON-NLS-1$
    		
    		amProxy.startApplication(appName, properties, select_ctx_root);
    		long startTime;
    		long currentTime;
    		
    		// One pause happens before the deadline is computed, so the full timeout is counted
    		// from after this first sleep.
    		Thread.sleep(SLEEP_TIME * timeoutMultiplier);
    		startTime = System.currentTimeMillis();
    		currentTime = startTime;
        	// A negative minTimeout means the default of 300000 ms. A negative sleep means polling
        	// every SLEEP_TIME * timeoutMultiplier ms.
        	if (minTimeout < 0) {
        		startTime += TIMEOUT_MILLIS;
        	}
        	else {
        		startTime += minTimeout;
        	}
        	// poll until the application is reported as running or the timeout has passed
        	if (sleep < 0) {
    			while ((currentTime) < (startTime) && (!isRunning())) {
    				Thread.sleep(SLEEP_TIME * timeoutMultiplier);
    				// The loop ends as soon as listenToApp returns true, or when running is set by
    				// a notification. The return value is the running flag at that point.
    				if (listenToApp()) {
    					break;
    				}
    				currentTime = System.currentTimeMillis();
    			}
        	}
        	else {
    			while ((currentTime) < (startTime) && (!isRunning())) {
    				Thread.sleep(sleep);
    				if (listenToApp()) {
    					break;
    				}
    				currentTime = System.currentTimeMillis();
    			}
        	}
    		
    		if (logger.isTraceEntryExitEnabled()) {
    			logger.traceExit("startApplication", isRunning());
    		}
			return isRunning();
    	} catch (Exception e) {
    		if (logger.isErrorEnabled()) {
    			logger.error("startApplication", e.getMessage(), null); //$NON-NLS-1$
    			e.printStackTrace();
    		}
    		throw new DeployException(e);
    	}
    }
    
    public boolean stopApplication() throws DeployException {
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry("stopApplication"); //$NON-NLS-1$
		}
    	
    	if (timeoutMultiplier < 1) {
    		timeoutMultiplier  = 5;
    		String globalTimeout = Platform.getInstance().getConfigService().getString("com.ibm.mashups.deployTimeout"); //$NON-NLS-1$
    		if (globalTimeout != null && globalTimeout.length() > 0) {
    			try {
    				timeoutMultiplier = Integer.parseInt(globalTimeout);
    			}
    			catch (NumberFormatException ignored) {
    				ignored.printStackTrace();
    			}
    		}
    	}  
    	
    	// Already stopped by this object's view, so no stop request is sent and true is returned.
    	if (!isRunning()) {	// if we think the app is not running, peace out
    		return true;
    	}
    	
        try {
    		
    		AdminClient adminClient = WASAdminClient.getInstance().getAdminClient();
    		AppManagement amProxy = AppManagementProxy.getJMXProxyForClient(adminClient);
      		// The start properties are used for stopping as well.
      		Hashtable properties = new Hashtable(WASAdminService.getInstance().getStartProperties());  
    		
    		String targetServer = WASAdminService.getInstance().getTargetName(adminClient);
    		Hashtable moduleToServerMap = new Hashtable();
    		moduleToServerMap.put("*", targetServer); //$NON-NLS-1$
    		properties.put("moduleToServer", moduleToServerMap); //$NON-NLS-1$
    		
    		amProxy.stopApplication(appName, properties, null);
    		
    		long startTime = System.currentTimeMillis();
    		long currentTime = startTime;
    		
    		// wait until the application is reported as stopped or the timeout has passed
    		while ((currentTime) < (startTime + TIMEOUT_MILLIS) && (isRunning())) {
    			Thread.sleep(SLEEP_TIME * timeoutMultiplier);
    			currentTime = System.currentTimeMillis();
    		}
    		
    		if (logger.isTraceEntryExitEnabled()) {
    			logger.traceExit("stopApplication", !isRunning());
    		}
			return !isRunning();
    	} catch (Exception e) {
    		if (logger.isErrorEnabled()) {
    			logger.error("stopApplication", e.getMessage(), null); //$NON-NLS-1$
	    		e.printStackTrace();
    		}
    		throw new DeployException(e);
    	}
    }
    
    public void setUpdated(boolean isUpdated) {

    	updated = isUpdated;
    }

	public void dispose() {
		unlistenToApp();
	}
	
	/**
	 * This is the live synchronized list, not a copy. Callers must hold its lock while iterating.
	 */
	public List<WarModuleInfo> getModules () {
		return modules;
	}
	
	public boolean hasWidgets () {
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry("hasWidgets"); //$NON-NLS-1$
		}
		/*
		 * it's important to synchronize on the modules list
		 */
		synchronized (modules) {
        	Iterator i = modules.iterator();
        	while (i.hasNext()) {
        		if (((WarModuleInfo) i.next()).hasWidgets()) {
        			if (logger.isTraceEntryExitEnabled()) {
        				logger.traceExit("hasWidgets", true);//$NON-NLS-1$
        			}
        			return true;
        		}
        	}
		}
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit("hasWidgets", false);//$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Only stored here. Nothing in this class reads it.
	 */
	public boolean isDistributed () {
		return distributed;
	}
	
	public void setDistributed (boolean d) {
		distributed = d;
	}

}
