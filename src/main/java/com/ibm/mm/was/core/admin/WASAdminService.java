package com.ibm.mm.was.core.admin;

import com.ibm.mm.framework.Platform;
import com.ibm.mm.framework.log.Log;
import com.ibm.mm.framework.log.LogMgr;
import com.ibm.mm.widgets.deployment.DeployException;
import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.application.AppManagement;
import com.ibm.websphere.management.application.AppManagementProxy;
import com.ibm.websphere.management.exception.ConnectorException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.management.MalformedObjectNameException;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * Provides some convenience methods around the WebSphere <code>AdminService</code>.
 * 
 */
public class WASAdminService {
	private static final String	COPYRIGHT	= "Licensed Materials - Property of Acme, " + ", " + "(C) 5724-U69 Copyright Acme Inc. 2008, 2010" + " - All Rights reserved. "
												+ "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule"
												+ " Contract with Acme Inc.";

	private static final LogMgr	logger		= Log.get("com.ibm.mm.was.core.resources.Messages", //$NON-NLS-1$
													WASAdminService.class);

	/**
	 * Filled lazily by getAdminService() on its first call.
	 */
	private AdminService		adminService;

	/**
	 * Null means the cluster lookup has not run yet. Once isCluster sets it, the value is kept for
	 * the life of the singleton.
	 */
	private Boolean				_isCluster;

	private final String		CLUSTER_NAME;

	private static WASAdminService	singleton;

	private WASAdminService()
	{
		adminService = null;
		_isCluster = null;
		// The cluster name is read once, at construction. Both the cluster MBean query and the
		// cluster target name use it.
		CLUSTER_NAME = Platform.getInstance().getConfigService().getString("com.ibm.mashups.cluster"); //$NON-NLS-1$
	}

	/**
	 * return the single instance for this class
	 * 
	 * @return the single WASAdminService
	 */
	public static synchronized WASAdminService getInstance()
	{
		if (singleton == null)
			singleton = new WASAdminService();
		return singleton;
	}

	public AdminService getAdminService()
	{
		if (adminService == null)
			adminService = AdminServiceFactory.getAdminService();
		return adminService;
	}
	
	/**
	 * Add our AppManagemt notification filter for listening for application installation events.
	 * 
	 * @param client - The AdminClient
	 * @param l - The notification listener
	 * @return <Code>true</Code> if the filter was successfully added, <Code>false</Code> otherwise.
	 */

	public boolean addAppManagementNotificationFilter(AdminClient client, NotificationListener l) throws DeployException 
	{
		return addAppManagementNotificationFilter(client, l, false);
	}

	/**
	 * Add our AppManagemt notification filter for listening for application installation events.
	 * 
	 * @param client - The AdminClient
	 * @param l - The notification listener
	 * @param forceClient - On failure, retry once with a newly created AdminClient connection
	 * @return <Code>true</Code> if the filter was successfully added, <Code>false</Code> otherwise.
	 */
	public boolean addAppManagementNotificationFilter(AdminClient client, NotificationListener l, boolean forceClient) throws DeployException 
	{
		try
		{
			// With no client given, one is fetched with getAdminClient(false). The retry below
			// asks for getAdminClient(true) instead.
			if(client == null)
				client= WASAdminClient.getInstance().getAdminClient(false);
			
			ObjectName objName;
			// The trailing ",*" matches an AppManagement MBean whatever its other key properties
			// are.
			ObjectName queryName = new ObjectName("WebSphere:type=AppManagement,*"); //$NON-NLS-1$
			Set mset = client.queryNames(queryName, null);
			// there should be only one AppManagemt MBean
			for (Iterator iter = mset.iterator(); iter.hasNext();) {
				objName = (ObjectName) iter.next();
				// event filters
				NotificationFilterSupport filter = new NotificationFilterSupport();
				filter.enableType("websphere.admin.appmgmt"); //$NON-NLS-1$
				filter.enableType("websphere.admin.appmgmt.install"); //$NON-NLS-1$
				filter.enableType("websphere.admin.appmgmt.update"); //$NON-NLS-1$
				filter.enableType("websphere.admin.appmgmt.sync"); //$NON-NLS-1$
				filter.enableType("websphere.admin.appmgmt.updatecluster"); //$NON-NLS-1$

			    // The listener is registered on the first matching MBean only, and the method
			    // returns right after.
			    client.addNotificationListener(objName, l, filter, null);
			    
				// only interested in the first one
				return true;
			}
		} 
		catch (Throwable t) 
		{
			// There is only one retry. The recursive call passes forceClient false, so a second
			// failure ends in false.
			if(forceClient)
			{
				try
				{
					return addAppManagementNotificationFilter( WASAdminClient.getInstance().getAdminClient(true), l, false );
				} 
				catch(Throwable th)
				{
					// give up, the filter could not be added
				}
			}
		}
		
		// Reached when the query finds no AppManagement MBean, or when the call fails and no retry
		// succeeds.
		return false;
	}
	
	/**
	 * Add our Application notification filter for listening for application start/stop events.
	 * 
	 * @param client - The admin client
	 * @param l - The notification listener
	 * @param appName - The name of the application to filter for
	 * 
	 * @return <Code>true</Code> if the filter was successfully added, <Code>false</Code> otherwise.
	 */
	public boolean addAppNotificationFilter(AdminClient client, NotificationListener l, String appName) throws DeployException 
	{
		try
		{
			if(client == null)
				client= WASAdminClient.getInstance().getAdminClient();
				
			ObjectName objName  ;
			// appName goes into the object name unquoted. A value containing ',', '=', ':' or '*'
			// changes the pattern or makes it malformed, and a malformed name ends in the catch.
			ObjectName objquery = new ObjectName("WebSphere:type=Application,name=" + appName + ",*"); //$NON-NLS-1$ //$NON-NLS-2$
				
			Set mset = client.queryNames(objquery, null);
			for(Iterator iter = mset.iterator(); iter.hasNext();)
			{
				objName = (ObjectName) iter.next();
				
				// event filters
				NotificationFilterSupport filter = new NotificationFilterSupport();
				filter.enableType("j2ee.state.running");
				filter.enableType("j2ee.state.stopped");
				// register filter
				client.addNotificationListenerExtended(objName, l, filter, appName);
				// only interested in the first one
				return true;
			}
				
			return false;
		} 
		catch (Throwable t) 
		{
			// Any failure, including the client lookup, reports false and is not logged.
			return false;
		}
	}

	/**
	 * Remove the notification listener from all MBeans matching the given object name.
	 * 
	 * @param l - The notification listener
	 * @param objectName - The object name pattern of the MBeans
	 */
	public void removeNotificationFilter(NotificationListener l, String objectName) 
	{
		final String methodName = "removeNotificationFilter"; //$NON-NLS-1$
		
		try
		{
			ObjectName objQueryName  = new ObjectName(objectName);
			
				
			// Calling getAdminService() here sets the field before the loop below reads it
			// directly.
			Set mset = getAdminService().queryNames(objQueryName, null);
			
			// Finding no matching MBean is logged as an error, not thrown.
			if(mset == null || mset.isEmpty())
			{
				if (logger.isErrorEnabled())
				{
					logger.error(methodName, "WAS_ADMIN_NO_FIND_OBJECT_1", new Object[] {objectName});
				}
			}
			else
			{
				for( Iterator i = mset.iterator(); i.hasNext() ; )
				{
					ObjectName on = (ObjectName)i.next();
					// The listener is removed from every matching MBean, not just the first.
					adminService.removeNotificationListener(on, l);
				}
			}
		} 
		catch (Throwable e)
		{
			if (logger.isErrorEnabled()) 
			{
				logger.error(methodName, e.getMessage(), null);
				e.printStackTrace();
			}
		}
	}

	public void removeAppNotificationFilter(AdminClient client, NotificationListener l, String appName)
	{
		try
		{
			ObjectName objName;
			ObjectName objquery = new ObjectName("WebSphere:type=Application,name=" + appName + ",*"); //$NON-NLS-1$ //$NON-NLS-2$
				
			// No default client is fetched here. A null client ends in the catch, and nothing is
			// removed.
			Set mset = client.queryNames(objquery, null);
			
			if(mset == null || mset.isEmpty())
			{
				return;
			}
			else
			{
				for(Iterator iter = mset.iterator(); iter.hasNext();)
				{
					objName = (ObjectName) iter.next();
					client.removeNotificationListenerExtended(objName, l);
				}
			}
		}
		catch (Exception e) 
		{
			
		}
	}
	
	/**
	 * Returns the first MBean name matching the given object name pattern.
	 * 
	 * @param objectName the object name pattern
	 * @return the first matching name, or <code>null</code> if there is none
	 */
	public ObjectName getObjectName(String objectName)  throws MalformedObjectNameException, ConnectorException, NullPointerException{
		
		final String methodName = "getObjectName"; //$NON-NLS-1$
		if (logger.isTraceEntryExitEnabled())
			logger.traceEntry(methodName, objectName);
	
		ObjectName objQueryName = new ObjectName(objectName);
		Set mset = getAdminService().queryNames(objQueryName, null);
		
		if(mset == null)
		{
			return null;
		}
			
		// Only the first element of the set is returned. With several matches, which one comes
		// first is not fixed.
		for( Iterator i = mset.iterator(); i.hasNext() ; )
		{
			ObjectName on = (ObjectName)i.next();
			if (logger.isTraceEntryExitEnabled())
				logger.traceExit(methodName, on);
			return on;
		}
			
		if (logger.isTraceEntryExitEnabled())
			logger.traceExit(methodName, null);
			
		return null;
	}
		
		
	/**
	 * Based on whether this is a cluster or a single server, return an "app" targetName.
	 * @return The target name of the app
	 * @throws Exception
	 *             if the cluster lookup fails
	 */
	public String getTargetName(AdminClient client)throws Exception{
		String targetName;
		// For cell "c1" and cluster "cl1" this gives "WebSphere:cell=c1,cluster=cl1". Otherwise,
		// for node "n1" and process "s1", it gives "WebSphere:cell=c1,node=n1,server=s1".
		if(isCluster(client))
		{
			targetName = "WebSphere:cell=" + getAdminService().getCellName() + //$NON-NLS-1$
					",cluster=" + CLUSTER_NAME; //$NON-NLS-1$
		}
		else
		{
			targetName = "WebSphere:cell=" + getAdminService().getCellName() + //$NON-NLS-1$
					",node=" + getAdminService().getNodeName() + //$NON-NLS-1$
					",server=" + getAdminService().getProcessName(); //$NON-NLS-1$
		}
		return targetName;
	}
	
	
	/** Construct a hashtable of the preferences to use for an installing a WAR.
	 * @return Hashtable of preferences.
	 */
	public Hashtable<String, Object> getInstallProperties(){
		
		final String methodName = "getInstallProperties"; //$NON-NLS-1$
		if (logger.isTraceEntryExitEnabled())
			logger.traceEntry(methodName);

		// A new table is built on each call, so callers may change it freely.
		Hashtable<String, Object> prefs = new Hashtable();
		prefs.put("app.client.locale", Locale.getDefault()); //$NON-NLS-1$
		prefs.put("distributeApp", Boolean.TRUE); //$NON-NLS-1$
		prefs.put("classLoaderPolicy", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		prefs.put("classLoadingMode", "0"); //$NON-NLS-1$ //$NON-NLS-2$
		prefs.put("DeleteSourceEar", Boolean.TRUE); //$NON-NLS-1$
		prefs.put("preCompileJSPs", Boolean.FALSE); //$NON-NLS-1$
		
		prefs.put("cell.name", getAdminService().getCellName()); //$NON-NLS-1$

		if (logger.isTraceEntryExitEnabled())
			logger.traceExit(methodName, prefs);
		return prefs;
	}
	
	/**
	 * Construct a hashtable of the preferences to use for starting an application.
	 * 
	 * @return Hashtable of preferences.
	 */
	public Hashtable<String, Object> getStartProperties()
	{

		final String methodName = "getStartProperties"; //$NON-NLS-1$
		if (logger.isTraceEntryExitEnabled())
			logger.traceEntry(methodName);

		Hashtable<String, Object> startProps = new Hashtable<String, Object>();
		startProps.put("app.client.locale", Locale.getDefault()); //$NON-NLS-1$
		startProps.put("preCompileJSPs", Boolean.FALSE); //$NON-NLS-1$
		startProps.put("cell.name", getAdminService().getCellName()); //$NON-NLS-1$


		if (logger.isTraceEntryExitEnabled()) logger.traceExit(methodName, startProps);
		return startProps;
	}

	/**
	 * Checks whether the configured cluster exists; the result is cached.
	 * 
	 * @param client the admin client used for the lookup
	 * @return <code>true</code> if the cluster MBean was found
	 */
	public boolean isCluster(AdminClient client) throws MalformedObjectNameException, ConnectorException 
	{
		// The result is cached after the first lookup. Later calls ignore their client argument.
		if(_isCluster == null)
		{
			ObjectName queryName = new ObjectName("WebSphere:type=Cluster,name=" + CLUSTER_NAME + ",*"); //$NON-NLS-1$ //$NON-NLS-2$
			Set msetCluster = client.queryNames(queryName, null);
			ObjectName objName = null;
			for (Iterator iter = msetCluster.iterator(); iter.hasNext();)
			{
				objName = (ObjectName) iter.next();
				_isCluster = Boolean.TRUE;
			}
				
			// objName stays null only if no cluster MBean matched.
			if(objName == null)
				_isCluster = Boolean.FALSE;
		}
		return _isCluster;
	}

	/**
	 * Checks if the current user has admin privileges by querying the
	 * application management MBean for the existence of the "mm.was" application.
	 * 
	 * @return <code>true</code> if the query succeeded and the application exists
	 */
	public boolean hasAdminPriviledges()
	{
		boolean appExists = false;
		try
		{
			AdminClient client = WASAdminClient.getInstance().getAdminClient();
			AppManagement appManagement = AppManagementProxy.getJMXProxyForClient(client);
			Hashtable options = new Hashtable();
			options.put("app.client.locale", Locale.getDefault()); //$NON-NLS-1$
			options.put("target", getTargetName(client)); //$NON-NLS-1$
			options.put("cell.name", getAdminService().getCellName()); //$NON-NLS-1$
			// Any exception, including one caused by missing rights or a failed target lookup,
			// leaves the result false.
			appExists = appManagement.checkIfAppExists("mm.was", options, null); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			//appExists will be false
		}
		
		return appExists;
	}
}
