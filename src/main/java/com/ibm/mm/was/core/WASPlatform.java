package com.ibm.mm.was.core;

import com.ibm.mm.framework.IPlatformService;
import com.ibm.mm.framework.platform.GenericWebAppServerPlatform;
import com.ibm.mm.framework.util.StringUtil;
import com.ibm.mm.was.core.admin.WASAdminClient;
import com.ibm.mm.was.core.admin.WASAdminService;
import com.ibm.mm.was.core.internal.utils.RepositoryAccess;
import com.ibm.mm.was.core.services.WASBlobConfigServiceImpl;
import com.ibm.mm.was.core.services.WASConfigChangeBroker;
import com.ibm.mm.was.core.services.WASConfigServiceImpl;
import com.ibm.mm.was.core.services.WASStartupListener;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.websphere.security.WSSecurityHelper;
import com.ibm.websphere.security.auth.CredentialDestroyedException;
import com.ibm.websphere.security.auth.WSSubject;
import com.ibm.websphere.security.cred.WSCredential;
import com.ibm.wsspi.servlet.session.IBMSessionExt;

import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.CredentialExpiredException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * WebSphere specific subclass for the generic platform
 *  
 */
public class WASPlatform extends GenericWebAppServerPlatform {

    //-------------------------------------------------------------------------
    // Constants
    //-------------------------------------------------------------------------    

    protected static final String COPYRIGHT = "Licensed Materials - Property of ExampleVendor, " //$NON-NLS-1$
                                         + ", " //$NON-NLS-1$
                                         + "(C) 5724-U69 " //$NON-NLS-1$
                                         + "Copyright ExampleVendor 2008, 2010 - All Rights reserved. " //$NON-NLS-1$
                                         + "US Government Users Restricted Rights - " //$NON-NLS-1$
                                         + "Use, duplication or disclosure restricted by GSA ADP Schedule Contract " //$NON-NLS-1$
                                         + "with ExampleVendor."; //$NON-NLS-1$    
    
    

  //-------------------------------------------------------------------------
    // Fields
    //-------------------------------------------------------------------------
    /* WAS Startup Listener */
    private WASStartupListener startupListener = null;

    //-------------------------------------------------------------------------------------------------
    // Constants
    //-------------------------------------------------------------------------------------------------
    /** The name of the class used for logging. */
    private static final String LOG_CLASS = WASPlatform.class.getName();

    /** The level at which messages will be logged. */
    private static final Level LOG_LEVEL = Level.FINER;

    /** The logger for entry/exit tracing and messages of this class. */
    private static final Logger LOGGER = Logger.getLogger(LOG_CLASS);
    
    /**
     * Initializes the WASPlatform.
     *  
     */
    protected void initialize() {

        // The level check is taken once so the entry and exit traces are either both written or
        // both skipped.
        final boolean logLevel = LOGGER.isLoggable(LOG_LEVEL);
        if (logLevel) {
            LOGGER.entering(LOG_CLASS, "initialize()", new Object[0]); //$NON-NLS-1$
        }

        //Instantiate the listener which knows when the server gets started and stopped
        try {
            // Failures of the startup listener and the change broker are logged and skipped, so
            // the config services below are still registered.
            this.startupListener = new WASStartupListener();
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "The WAS Startup Listener couldn't be started: ", e);
            //Ignore the exception and continue
        }

        // initialize config change broker.
        try {
            WASConfigChangeBroker changeBroker= new WASConfigChangeBroker();
            changeBroker.start();
            // The broker is registered only after start returns; if start throws, it is left
            // unregistered.
            registerPlatformService("com.ibm.mashups.service.ccbroker", changeBroker); //$NON-NLS-1$
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "The ConfigChangeBroker couldn't be started: ", e);
            //Ignore the exception and continue
        }        
    	WASConfigServiceImpl service = null;
        // All registrations below run inside one workspace transaction, which the finally block
        // always ends, even after an exception. A RuntimeException from any of them is swallowed:
        // later registrations in the block are skipped, while earlier ones stay.
        try {                              
            //Start a workspace transaction for initializing the default services below
            RepositoryAccess.startWorkspaceTransaction();
            
            // register default services for the platform
            registerPlatformService("com.ibm.mashups.service.config", new WASConfigServiceImpl("ConfigService", true)); //$NON-NLS-1$ //$NON-NLS-2$
            registerPlatformService("com.ibm.mashups.service.config", "Endpoints", new WASConfigServiceImpl("Endpoints", true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            registerPlatformService("com.ibm.mashups.service.blobconfig", "ContextMenu_Provider", new WASBlobConfigServiceImpl("ContextMenu_Provider")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            registerPlatformService("com.ibm.mashups.service.blobconfig", new WASBlobConfigServiceImpl()); //$NON-NLS-1$
            registerPlatformService("com.ibm.mashups.service.blobconfig", "SpaceTemplates", new WASBlobConfigServiceImpl("SpaceTemplates")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            registerPlatformService("com.ibm.mashups.service.blobconfig", "Spaces", new WASBlobConfigServiceImpl("Spaces")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            // CacheService is built inside the transaction but registered only after the
            // transaction ends. It stays null, and unregistered, if anything before this line
            // throws.
            service = new WASConfigServiceImpl("CacheService"); //$NON-NLS-1$

            registerPlatformService("com.ibm.mashups.service.config", "DynamicSpotMapping", new WASConfigServiceImpl("DynamicSpotMapping", true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        catch (RuntimeException re) {
        }
        finally {
            //End the surrounding workspace transaction
            RepositoryAccess.endWorkspaceTransaction();
        }
        // This is also reached when DynamicSpotMapping failed after CacheService was built, so
        // CacheService can be registered while DynamicSpotMapping is not.
        if (service != null) {
            registerPlatformService("com.ibm.mashups.service.config", "CacheService", service); //$NON-NLS-1$ //$NON-NLS-2$
        }

        if (logLevel) {
            LOGGER.exiting(LOG_CLASS, "initialize()"); //$NON-NLS-1$
        }
    }
    
    
    /**
     * This is service is used to return WAS specifc dynamic cache reference
     */
    @Override
    public IPlatformService getPlatformService(String type) {
        // Each request for this type gets a new DynamicCacheMapService; the class holds no
        // instance state, so nothing is shared between instances.
        if ("dynamic.cache.map".equals(type)) { //$NON-NLS-1$
            return new DynamicCacheMapService();
        } else {
            return super.getPlatformService(type);
        }
    }

    /**
     * @return A String that represents the name of the platform
     */
    public String getName() {
        // The message is resolved with the JVM default locale, not a request locale.
        return StringUtil.formatFromResource("com.ibm.mm.was.core.resources.Messages", getClass().getClassLoader(), //$NON-NLS-1$
                Locale.getDefault(),
                "WAS_PLATFORM_NAME_0", new Object[0]) ; //$NON-NLS-1$

    }

    /**
     * Check whether this platform implementation is valid by checking
     * whether the <code>WASPlatform</code> VM property is written.
     * @return <code>true</code> if it is valid (the property is there);
     *         <code>false</code> otherwise
     */
    public boolean isValid() {
        // Only the presence of the property counts: any value makes the platform valid.
        if (System.getProperty("WASPlatform") != null) { //$NON-NLS-1$
            return true;
        } else {
            return false;
        }
    }

    public boolean isWASBased() {
        return true;
    }
    
    /**
     * The request is not used; the answer comes from WASAdminService alone.
     */
    public boolean hasAdminPriviledges(HttpServletRequest request) {
    	return WASAdminService.getInstance().hasAdminPriviledges();
    }

    public boolean isSecurityEnabled() {
    	return WSSecurityHelper.isServerSecurityEnabled();
    }

    /*
     * This looks up user credential object for signed in user and gets 
     * his user DN name.
     */
    private  String getUserDNFromWAS() throws WSSecurityException {
		// The run-as subject takes precedence; the caller subject is used only when there is no
		// run-as subject.
		Subject subject = WSSubject.getRunAsSubject();
		
		if (subject == null)  {
		    subject = WSSubject.getCallerSubject();
		}
		
		if (subject == null)  {
            return null;
        }
		
		// Only the first WSCredential among the public credentials is consulted.
		Iterator<WSCredential> iter = subject.getPublicCredentials(WSCredential.class).iterator();		
		WSCredential wsCred = iter.hasNext() ? iter.next() : null;
		
        if (wsCred == null) {
            return null;
        }
		
        String userDN = null;
		// A destroyed or expired credential is treated like a missing one and yields null.
		try {
		    userDN = wsCred.getUniqueSecurityName();
		} catch (CredentialDestroyedException e) {
            return null;
		} catch (CredentialExpiredException e) {
		    return null;
		}
		
		return userDN;
    }
	

    /**
	 * Check if the current user is in the UNAUTHENTICATED role
	 * @return <code>true</code> if the user is unauthenticated
	 */
		private boolean _isAnonymousAccess () {
			
	        boolean isAnonymous = false;
	        String userDN = null;
	        
			// A failed security lookup counts as not anonymous.
			try {
			    userDN = getUserDNFromWAS();
			} catch (WSSecurityException e) {
				userDN = null;
			}
		
			// if user is in UNAUTHENTICATED role
			if (userDN != null && "UNAUTHENTICATED".equals(userDN))  //$NON-NLS-1$
			{ 
					// Only the exact unique security name UNAUTHENTICATED marks anonymous access.
					isAnonymous = true;
			}
			return isAnonymous;
	}
		


	/**
	 * This returns the string "true" or "false", not a boolean. With server security off it is
	 * always "false".
	 */
	public String isAnonymousAccess(HttpServletRequest req )
	{
		String isAnonymousAccess = "false"; //$NON-NLS-1$
		
		if ( isSecurityEnabled() )
		{
			if ( _isAnonymousAccess() )
			{ 
				isAnonymousAccess = "true"; //$NON-NLS-1$
			}
		}

		return isAnonymousAccess;
	}	
	/**
     * Invalidates a user's session.
     */    
    public void invalidateSession(HttpServletRequest req, HttpServletResponse res) {
        // Invalidate session
        if (req.getSession(false) != null) {
            // The WAS session extension is taken from the request attribute was.session. An
            // IllegalStateException from invalidateAll is ignored.
            IBMSessionExt ibmSessionExt = (IBMSessionExt) req.getAttribute("was.session"); //$NON-NLS-1$
            try {
                ibmSessionExt.invalidateAll(true);           
            } catch(IllegalStateException ise) {
            }
        }
    }
    
    public String  getSpaceRootDir() {
        // Returns null when the user.install.root system property is unset.
        return System.getProperty(Constants.PROFILE_HOME);
    }
    
    public String getHttpPort() {
        return WASAdminClient.getInstance().getHttpPort();
    }
    
    public String getHttpsPort() {
        return WASAdminClient.getInstance().getHttpsPort();
    }
    
    public String getServerIdentifier(boolean useHash) {
    	String theIdentifier = null;
    	AdminService adminService = WASAdminService.getInstance().getAdminService();
    	if (adminService != null) {
    		String processName = adminService.getProcessName();
    		String nodeName = adminService.getNodeName();
    		String cellName = adminService.getCellName();
    		if (useHash) {
    			// The plain identifier joins cell, node and process names with no separator. The
    			// hashed form is the 32-character lowercase hex MD5 of that same string.
    			theIdentifier = DigestUtils.md5Hex(cellName + nodeName + processName);
    			LOGGER.log(Level.INFO, "WASPlatform.getServerIdentifier: (uncompressed) " + cellName + nodeName + processName);   //$NON-NLS-1$
    			LOGGER.log(Level.INFO, "WASPlatform.getServerIdentifier: (compressed) " + theIdentifier);   //$NON-NLS-1$
    		} else {
    			theIdentifier = cellName + nodeName + processName;
    		}
    		LOGGER.log(Level.INFO, "WASPlatform.getServerIdentifier: " + theIdentifier);   //$NON-NLS-1$
    	} else {
    		//There should ALWAYS be an admin service.
    		LOGGER.log(Level.WARNING, "WASPlatform.getServerIdentifier: Could not get admin service to determine server id");   //$NON-NLS-1$
    	}
    	// Returns null when no admin service is available. Every call logs the identifier at INFO.
    	return theIdentifier;
    }

}
