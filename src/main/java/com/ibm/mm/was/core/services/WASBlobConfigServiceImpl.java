package com.ibm.mm.was.core.services;

import com.ibm.mm.framework.log.Log;
import com.ibm.mm.framework.log.LogMgr;
import com.ibm.mm.framework.services.IBlobConfigService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * WASBlobConfigServiceImpl that allows us to retrieve as binary data.
 */
public class WASBlobConfigServiceImpl extends WASConfigServiceImpl implements IBlobConfigService {

    private static LogMgr logger = Log.get("com.ibm.mm.was.core.resources.Messages", WASBlobConfigServiceImpl.class);

    /**
     * Default constructor.
     */
    public WASBlobConfigServiceImpl() {
        // The default configuration name is "BlobConfigService".
        super("BlobConfigService");
    }

    /**
     * Constructor.
     *
     * @param configFileName the name of the configuration
     */
    public WASBlobConfigServiceImpl(String configFileName) {
        super(configFileName);
    }

    /**
     * Gets the value for the given parameter name as a resource.
     *
     * @param name the parameter name
     * @return the UTF-8 bytes of the value as a stream, or null if there is no value
     */
    public InputStream getResourceAsStream(String name) {
    	try {
    		if (logger.isTraceDebugEnabled()) {
    			logger.traceDebug("getResourceAsStream", "getting resource " + name);
    		}
    		String value = getString(name);
    		if (value == null) 
    			return null;	
    		// Every Java platform must support UTF-8, so the catch branch below is not reached in
    		// practice.
    		return (new ByteArrayInputStream(value.getBytes("UTF-8")));
    	}
    	catch (UnsupportedEncodingException ux) {
    		
    	}
		
		return null;
    }
    
    /**
     * logs the configService parameters as trace debug
     */
    @Override
    protected void configServiceParameters() {
        // The parameter dump runs only when trace debug is enabled; otherwise this does nothing.
        if (logger.isTraceDebugEnabled()) {
            super.configServiceParameters();
        }
    }

}
