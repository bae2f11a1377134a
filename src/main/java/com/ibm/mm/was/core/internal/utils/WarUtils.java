package com.ibm.mm.was.core.internal.utils;

import com.ibm.mm.framework.log.Log;
import com.ibm.mm.framework.log.LogMgr;
import com.ibm.mm.framework.util.StringUtil;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.application.AppManagementHelper;
import com.ibm.websphere.management.application.AppNotification;
import com.ibm.websphere.management.application.client.AppDeploymentException;
import com.ibm.websphere.management.application.client.AppDeploymentTask;
import com.ibm.websphere.management.exception.AdminException;
import com.ibm.ws.runtime.service.VariableMap;
import com.ibm.ws.runtime.service.VariableMapFactory;

import java.io.File;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.management.Notification;
import javax.management.ObjectName;

/**
 * Utility methods for various tasks.
 * 
 *  
 */
public class WarUtils {

	/**
	 * Both are created lazily on first use and then shared by all callers.
	 */
	private static VariableMap varMap = null;
	private static Session session = null;
	private static final LogMgr logger = Log.get(WarUtils.class);

	/**
	 * Returns the AppDeploymentTask of the given Vector whose name matches the given name,
	 * ignoring case.
	 * 
	 * @param results
	 * @param name
	 * @return the matching task, or null if there is none.
	 */
	public static AppDeploymentTask getAppDeploymentTask(Vector results, String name)
	{
		if (logger.isTraceEntryExitEnabled())
			logger.traceEntry("getAppDeploymentTask", name); //$NON-NLS-1$
		for (int i = 0; i < results.size(); i++)
		{
			AppDeploymentTask task = (AppDeploymentTask) results.get(i);
			// The first task whose name matches, ignoring case, is returned.
			if (task.getName().equalsIgnoreCase(name))
			{
				if (logger.isTraceEntryExitEnabled())
					logger.traceExit("getAppDeploymentTask", task); //$NON-NLS-1$
				return task;
			}
		}
		if (logger.isTraceEntryExitEnabled())
			logger.traceExit("getAppDeploymentTask", null); //$NON-NLS-1$
		return null;
	}

	/**
	 * Returns number of rows from a task results
	 * 
	 * @param task
	 * @return
	 */
	public static int getRows(AppDeploymentTask task)
	{
		String[][] results = task.getTaskData();
		// The first array of the task data is not counted as a row. For example, 3 arrays give 2
		// rows, numbered 1 and 2. A non-null empty array gives -1.
		int rows = results == null ? 0 : results.length - 1;
		return rows;
	}

	/**
	 * Returns value from the first row of a given columnName.
	 * 
	 * @param task
	 * 
	 * @param columnName
	 * @return
	 */
	public static String getColumnValue(AppDeploymentTask task, String columnName)
	{
		// Row 1 is the first data row because getRows does not count row 0.
		return getColumnValue(task, columnName, 1);
	}

	/**
	 * Returns value from a row of a given columnName.
	 * 
	 * @param task
	 * @param columnName
	 * @param row
	 * @return
	 */
	public static String getColumnValue(AppDeploymentTask task, String columnName, int row)
	{
		if (logger.isTraceEntryExitEnabled())
			logger.traceEntry("getColumnValue", new Object[] { task, columnName, Integer.valueOf(row) }); //$NON-NLS-1$

		// Rows are numbered from 1. A row above the row count gives null.
		if (getRows(task) < row)
		{
			if (logger.isTraceEntryExitEnabled())
				logger.traceExit("getColumnValue", null); //$NON-NLS-1$
			return null;
		}

		String[] columns = task.getColumnNames();

		// With no data rows, this is reached only when row is 0 or less.
		if (getRows(task) == 0)
		{
			if (logger.isTraceEntryExitEnabled())
				logger.traceExit("getColumnValue", null); //$NON-NLS-1$
			return null;
		}
		for (int i = 0; i < columns.length; i++)
		{
			if (columnName.equals(columns[i]))
			{

				// A column's position in getColumnNames is used as its index into the data row.
				String value = task.getTaskData()[row][i];
				if (logger.isTraceEntryExitEnabled())
					logger.traceExit("getColumnValue", value); //$NON-NLS-1$
				return value;
			}
		}

		if (logger.isTraceEntryExitEnabled())
			logger.traceExit("getColumnValue", null); //$NON-NLS-1$
		return null;
	}

	/**
	 * Expands the WebSphere variables in the given string.
	 * 
	 * @param s
	 * @return
	 */
	public static synchronized String expand(String s)
	{
		if (varMap == null)
		{
			// The map is created and refreshed only once, so variable changes made afterwards are
			// not picked up.
			varMap = VariableMapFactory.createVariableMap();

			// With assertions disabled, a null map fails at refresh instead.
			assert (varMap != null);
			varMap.refresh();
		}

		return varMap.expand(s);
	}

	/**
	 * Returns a session for AdminService.
	 * 
	 * @return
	 */
	public static Session getSession()
	{
		if (session == null)
			session = new Session();
		// The same Session is returned on every later call.
		return session;
	}

	/**
	 * Throws an exception if the value is equal to null or a boolean false.
	 * 
	 * @param o
	 * @param messageKey
	 * @param args
	 * @return
	 * @throws AdminException
	 */
	public static Object checkValue(Object o, String messageKey, Object... args) throws AdminException
	{

		// Only Boolean false and null throw. Any other value, including Boolean true, is returned
		// unchanged so the call can wrap an expression.
		if (o instanceof Boolean)
		{
			if ((Boolean) o == false)
				throw new AdminException(StringUtil.formatFromResource(
						"com.ibm.mm.was.core.resources.Messages", //$NON-NLS-1$
						WarUtils.class.getClassLoader(), Locale.getDefault(), messageKey, args));
		}
		else if (o == null)
		{
			throw new AdminException(StringUtil.formatFromResource(
					"com.ibm.mm.was.core.resources.Messages", //$NON-NLS-1$
					WarUtils.class.getClassLoader(), Locale.getDefault(), messageKey, args));
		}
		return o;
	}

	/**
	 * Constructs a fully manageable ear file out of the war file.
	 * 
	 * @param warFile
	 * @param contextRoot
	 * @return the path of the ear file, or null if it could not be created.
	 */
	public static String toEarFile(File warFile, String contextRoot)
	{
		assert (contextRoot != null);
		// A missing leading slash is added, so "myapp" becomes "/myapp".
		if (!contextRoot.startsWith("/")) //$NON-NLS-1$
		{
			contextRoot = "/" + contextRoot; //$NON-NLS-1$
		}

		Hashtable<String, String> options = new Hashtable<String, String>();
		options.put("contextroot", contextRoot); //$NON-NLS-1$
		String earFile = null;
		try
		{
			// A failure is printed and null is returned, so callers must check for null.
			earFile = AppManagementHelper.wrapModule(warFile.getAbsolutePath(), null, null, options);
		}
		catch (AppDeploymentException e)
		{
			e.printStackTrace();
		}
		return earFile;
	}

	/**
	 * Get the name of the application from the specified WebContainer Notification.
	 * 
	 * <p>
	 * For a starting or stopping app, the notification's user data is an AppNotification instance
	 * containing an AppManagement property set, which should have an appname property. If this can
	 * not be extracted from the notification's user data, as for example for a starting or stopping
	 * module, the application name will be extracted from the J2EEName or name properties of the
	 * notification's source. Where both fail, null will be returned but this should never happen
	 * for the application starting or application stopping notifications produced by WebContainer.
	 * 
	 * @param webNote
	 *            a WebContainer notification
	 * 
	 * @return the name of the application, or null if this happens to be unknown.
	 */
	public static String getAppNameFromNotification(Notification webNote)
	{
		if (logger.isTraceEntryExitEnabled())
			logger.traceEntry("getAppNameFromNotification", new Object[] { webNote }); //$NON-NLS-1$
        
        String appName = null;

		// Get the user data, which we assume is an AppNotification instance.
		AppNotification n = (AppNotification) webNote.getUserData();

		// Null user data is allowed. User data of any other type makes the cast above throw
		// ClassCastException.
		if (n != null && n.props != null)
		{
			appName = n.props.getProperty("appname"); //$NON-NLS-1$
		}

		// Since we reach this point only when the appname property could not
		// be obtained from the notification properties, we try to determine
		// the app name from the J2EEName or name key properties of the
		// notification ObjectName.
		if (appName == null)
		{
			Object source = webNote.getSource();

			if (source instanceof ObjectName)
			{
				ObjectName on = (ObjectName) source;

				// J2EEName is preferred over name when both key properties exist. A source that is
				// not an ObjectName leaves the result null.
				appName = on.getKeyProperty("J2EEName"); //$NON-NLS-1$
				if (appName == null)
				{
					appName = on.getKeyProperty("name"); //$NON-NLS-1$
				}
			}
		}

		if (logger.isTraceEntryExitEnabled())
			logger.traceExit("getAppNameFromNotification", appName); //$NON-NLS-1$
		return appName;
	}

}
