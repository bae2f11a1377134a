/*
 * Starts this bundle. When the platform singleton is a WASPlatform and its config service is a
 * WASConfigServiceImpl that holds no repository reference, it calls WASPlatform.initialize, which
 * registers the WAS config and blob config services. Stopping adds nothing beyond the base
 * activator.
 */
package com.ibm.mm.was.core;

import com.ibm.mm.framework.Platform;
import com.ibm.mm.framework.services.IConfigService;
import com.ibm.mm.was.core.services.WASConfigServiceImpl;
import com.ibm.wsspi.bootstrap.osgi.WsBundleActivator;

import org.osgi.framework.BundleContext;

/**
 * The WAS core plug-in base class.
 * 
 */
public class Activator extends WsBundleActivator
{
	//------------------------------------------------------------------------------------------------------------------
    // Constants
    //------------------------------------------------------------------------------------------------------------------
	
    private static final String COPYRIGHT = "Licensed Materials - Property of ExampleVendor, " //$NON-NLS-1$
                                         + ", " //$NON-NLS-1$
                                         + "(C) 5724-U69 " //$NON-NLS-1$
                                         + "Copyright ExampleVendor 2008, 2010 - All Rights reserved. " //$NON-NLS-1$
                                         + "US Government Users Restricted Rights - " //$NON-NLS-1$
                                         + "Use, duplication or disclosure restricted by GSA ADP Schedule Contract " //$NON-NLS-1$
                                         + "with ExampleVendor."; //$NON-NLS-1$

	public static final String PLUGIN_ID = "com.ibm.mm.was.core"; //$NON-NLS-1$
	/**
	 * Evaluates to "com.ibm.mm.was.core.resources.Messages", the same bundle name
	 * WASPlatform.getName passes literally when formatting the platform name.
	 */
	public static final String BUNDLE_RESOURCE = PLUGIN_ID
    + ".resources.Messages"; //$NON-NLS-1$

	//------------------------------------------------------------------------------------------------------------------
    // Overrides
    //------------------------------------------------------------------------------------------------------------------  
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void start(BundleContext context) throws Exception {
        // The base activator runs before any platform lookup, so its setup precedes
        // initialization.
        super.start(context);
            
        Platform platform = Platform.getInstance();
        
        IConfigService config = platform.getConfigService();
        // Each instanceof check guards the cast below it. A null or non-WAS config service, or a
        // non-WAS platform, skips initialization entirely.
        if(config instanceof WASConfigServiceImpl) {
            if(platform instanceof WASPlatform) {
                // Initialization runs only when the config service reports no repository
                // reference; otherwise start does nothing more.
                if(!((WASConfigServiceImpl)config).hasRepositoryReference()) {
                    ((WASPlatform)platform).initialize();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        super.stop(context);
    }
}
