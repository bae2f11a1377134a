package com.ibm.mm.was.core.services;

import com.ibm.mm.framework.log.Log;
import com.ibm.mm.framework.log.LogMgr;
import com.ibm.mm.framework.services.GenericConfigService;
import com.ibm.mm.was.core.internal.utils.RepositoryAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *
 * ConfigService to be used for WebSphere
 *
 */
public class WASConfigServiceImpl extends GenericConfigService {

    private static LogMgr logger = Log.get("com.ibm.mm.was.core.resources.Messages", WASConfigServiceImpl.class);

    /**
     * Constructor.
     *
     * @param configFileName the name of the configuration
     */
    public WASConfigServiceImpl(String configFileName) {
        super(configFileName);
    }

    /**
     * Constructor.
     *
     * @param configFileName the name of the configuration
     * @param isPrivateFile passed on to the generic config service
     */
    public WASConfigServiceImpl(String configFileName, boolean isPrivateFile) {
        super(configFileName, isPrivateFile);
    }

    /**
     * Initializes this service.
     */
    @Override
    protected void initialize() {

        // The generic initialization runs first. Provider properties put below replace any value
        // already stored under the same name.
        super.initialize();


        try {
            if (logger.isTraceDebugEnabled()) {
            logger.traceDebug("initialize", "Initializing propeties from Resource provider");
        }

            // Iterate through all the custom properties defined for the resource provider;
            // each of them may have multiple values.
            
            Map<String, String[]> properties = RepositoryAccess.getCustomProperties(cProvider);
            for (String key : properties.keySet()) {
                // Names are trimmed but values are not. Example: "a, b" yields "a" and " b".
                String name = key.trim();        
                String values[] = properties.get(key);
                
                if (cParseValues){
                    
                    List<String> actualValues = new ArrayList<String>();
                    
                    // go through each value of the name and break out
                    // any parameters that have comma separated values
                    // into single values in array
                    for (int i = 0; i < values.length; i++) {
                        // split drops trailing empty pieces: "a,b," yields "a" and "b", while ""
                        // yields a single "".
                        String paramValues[] = values[i].split(",");
                        for (int params = 0; params < paramValues.length; params++) {
                            String param = paramValues[params];
                            // Variables are resolved per piece, after splitting, so a resolved
                            // value containing commas is not split again.
                            param = resolveVariables(param);
                            actualValues.add(param);
                        }
                    }
                    
                    String array[] = new String[actualValues.size()];
                    
                    parameters.put(name, actualValues.toArray(array));
                } else {
                    // Without value parsing, values are stored as given, with no splitting and no
                    // variable resolution.
                    parameters.put(name, values);
                }
            }

        }
        catch (Exception ex) {
            // Any failure stops loading the remaining properties; those already put stay in
            // parameters.
            ex.printStackTrace();
        }
    }

    /**
     * Return false - a missing config file is not an error.
     */
    protected boolean failOnNoConfigFile() {
        // Lets the service start without a configuration file.
        return false;
    }

    /**
     * Returns whether the repository has a reference.
     */
    public boolean hasRepositoryReference() {
        return RepositoryAccess.hasRepositoryReference();
    }
}
