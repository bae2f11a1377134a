package com.ibm.mm.was.core.internal.utils;

import com.ibm.ejs.models.base.resources.J2EEResourceProperty;
import com.ibm.ejs.models.base.resources.env.ResourceEnvironmentProvider;
import com.ibm.mm.framework.log.Log;
import com.ibm.mm.framework.log.LogMgr;
import com.ibm.ws.runtime.service.ConfigRoot;
import com.ibm.ws.runtime.service.Repository;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.EList;

/**
 * Gets the configuration from the WAS repository.
 * Implements caching and thread-safety.
 * 
 * 
 *
 */
public class RepositoryAccess {
	/**
	 * Singleton Repository reference.
	 */
	private static Repository iRepository;
	/**
	 * Per-thread cache of the resource lists by configuration root.
	 * Set while a workspace transaction is active, null otherwise.
	 */
	private static ThreadLocal<Map<Integer, EList>> activeTransaction = new ThreadLocal<Map<Integer, EList>>();
	
	/**
	 * Starts a workspace transaction for the current thread with an empty cache.
	 */
	public static synchronized void startWorkspaceTransaction() {
	    	// Replaces any cache already open on this thread. Until endWorkspaceTransaction, each
	    	// root's resources.xml list is then read once and reused.
	    	activeTransaction.set(new HashMap<Integer, EList>());
	}
	
	/**
	 *  ends a transaction and removes the workspace if there exist one
	 */
	public static synchronized void endWorkspaceTransaction() {
		//remove workspace
		activeTransaction.remove();
	}
	
	/**
	 * helper function with returns the current workspace
	 * or null if no transaction is active
	 * @return current workspace of thread or null
	 */
	private static synchronized Map<Integer, EList> getCurrentWorkspace() {
		return activeTransaction.get();
	}
	
    /**
     * Get the cell name.
     * @return the cellName.
     */
    public static String getCellName() {
	if (iRepository == null) {
		initRepository();
		// initRepository logs failures and leaves the field null, so the name getters return null
		// instead of throwing.
		if (iRepository == null) return null;
	}
        return iRepository.getCellName();
    }
    
    /**
     * Get the cluster name.
     * @return the clusterName.
     */
    public static String getClusterName() {
	if (iRepository == null) {
		initRepository();
		if (iRepository == null) return null;
	}
        return iRepository.getClusterName();
    }
    
    /**
     * Get the node name.
     * @return the nodeName.
     */
    public static String getNodeName() {
	if (iRepository == null) {
		initRepository();
		if (iRepository == null) return null;
	}
        return iRepository.getNodeName();
    }
    
    /**
     * Get the server name.
     * @return the serverName.
     */
    public static String getServerName() {
	if (iRepository == null) {
		initRepository();
		if (iRepository == null) return null;
	}
        return iRepository.getServerName();
    }
    
    /**
     * @return the config root of the repository.
     */
    public static ConfigRoot getConfigRoot() {
        if (iRepository == null) {
		initRepository();
		if (iRepository == null) return null;
	}
    	return iRepository.getConfigRoot();
    }
    
    private final static String RESOURCES_XML = "resources.xml";
    private final static String PROVIDER_PREFIX = "Mashups_";
    
    /**
     * Gets a custom property from a Resource Environment Provider. Searches the
     * configuration roots in a fixed order and returns the first found custom
     * property with the given name.
     * @param resourceProviderName a resource provider name
     * @param name the name of the custom property
     * @return the property value.
     ***/
    public static String getCustomProperty(String resourceProviderName, String name) throws Exception {
	// Configured provider names carry the Mashups_ prefix; callers pass the name without it.
	resourceProviderName = PROVIDER_PREFIX + resourceProviderName;
	String property = null;
	try {
		// Roots are searched in the order 0, 2, 3, 4 and the first non-null value wins. Root 1 is
		// never searched.
		property = getCustomProperty(resourceProviderName, name, 0);
		if (property == null) property = getCustomProperty(resourceProviderName, name, 2);
		if (property == null) property = getCustomProperty(resourceProviderName, name, 3);
		if (property == null) property = getCustomProperty(resourceProviderName, name, 4);
	} catch (Exception e) { 
		// Configuration -> fail fast and loud
		throw e;
	}
        return property;
    }
    
    /**
     * Gets a custom property from the respository.
     * @param resourceProviderName a resource provider name
     * @param name the name of the custom property
     * @param rootIndex the root element to search under for the property.
     * @return the property value or null if not found.
     * @throws Exception if we had configuration problem.
     */
    private static String getCustomProperty(String resourceProviderName, String name, int rootIndex) throws Exception {
        if (iRepository == null) {
		initRepository();
		if (iRepository == null) return null;
	}
        EList envProviders = null;
        // Null outside a transaction, in which case every call reads resources.xml from the config
        // root again.
        Map<Integer, EList> wS = getCurrentWorkspace();
        
        if (wS != null)
        	envProviders = wS.get(Integer.valueOf(rootIndex));	
        if (envProviders==null) {
		ConfigRoot configRoot = iRepository.getConfigRoot();
		// A root with no value is skipped and the method returns null for it. Nothing is cached,
		// so the root is checked again on the next call.
		if (configRoot.getValue(rootIndex) != null) {
	            envProviders = configRoot.getResource(rootIndex, RESOURCES_XML).getContents();
		    // set EList in WorkSpace
		    if (wS != null) {
		        wS.put(Integer.valueOf(rootIndex),envProviders);
		    }
		}
        }
        
	if (envProviders != null) {
		/* Search list of Environment Provider */
		for (Object envProvider: envProviders) {
		    if (envProvider instanceof ResourceEnvironmentProvider) {
			ResourceEnvironmentProvider resourceProvider = (ResourceEnvironmentProvider)envProvider;
			// Provider names must match exactly.
			if (resourceProvider.getName().equals(resourceProviderName)) {
	    			for (Iterator i = (resourceProvider.getPropertySet().getResourceProperties()).iterator(); i.hasNext();) {
					J2EEResourceProperty rp = (J2EEResourceProperty)i.next();
					String rpName = rp.getName();
					String rpValue = rp.getValue();
					// Configured property names are trimmed before comparing, but the name
					// argument is not, so a name passed with spaces never matches.
					if (rpName != null 
							&& rpName.trim().equals(name)) {
						// The value is returned untrimmed and may be null. The caller treats null
						// like not found and moves on to the next root.
						return rpValue;
					}
				}
			}
		    }
		}
	}
	
        return null;
    }

    /**
     * Return the custom properties available for the specified Resource Environment Provider.
     * @param resourceProviderName a resource provider name
     * @return a set of property names
     */
    public static Set<String> getAvailableCustomProperties(String resourceProviderName) throws Exception {
		HashSet<String> propertySet = new HashSet<String>();
		resourceProviderName = PROVIDER_PREFIX + resourceProviderName;
		// The names from all four roots are merged. Names are trimmed, so spacing variants of one
		// name count once.
		getAvailableCustomProperties(resourceProviderName, propertySet, 0);
		getAvailableCustomProperties(resourceProviderName, propertySet, 2);
		getAvailableCustomProperties(resourceProviderName, propertySet, 3);
		getAvailableCustomProperties(resourceProviderName, propertySet, 4);
		return propertySet;
    }
    
    /**
     * Adds the names of the custom properties of the given resource provider
     * under the given root to the set.
     * @param resourceProviderName a resource provider name
     * @param propertySet the set receiving the property names
     * @param rootIndex the root element to search under
     * @throws Exception if we had configuration problem.
     */
    private static void getAvailableCustomProperties(String resourceProviderName, Set<String> propertySet, int rootIndex) throws Exception {	
        if (iRepository == null) {
		initRepository();
		if (iRepository == null) return;
	}
        EList envProviders = null;
        Map<Integer, EList> wS = getCurrentWorkspace();
        
        if (wS != null)
        	 envProviders = wS.get(Integer.valueOf(rootIndex));	
        if (envProviders==null) {
		ConfigRoot configRoot = iRepository.getConfigRoot();
		if (configRoot.getValue(rootIndex) != null) {
	            envProviders = configRoot.getResource(rootIndex, RESOURCES_XML).getContents();
		    // set EList in WorkSpace
		    if (wS != null) {
		        wS.put(Integer.valueOf(rootIndex),envProviders);
		    }
		}
        }
	if (envProviders != null) {
		for (Object envProvider: envProviders) {
		    if (envProvider instanceof ResourceEnvironmentProvider) {
			ResourceEnvironmentProvider resourceProvider = (ResourceEnvironmentProvider)envProvider;
			if (resourceProvider.getName().equals(resourceProviderName)) {
	    			for (Iterator i = (resourceProvider.getPropertySet().getResourceProperties()).iterator(); i.hasNext();) {
					J2EEResourceProperty rp = (J2EEResourceProperty)i.next();
					String rpName = rp.getName();
					if (rpName != null) {
						if (!propertySet.contains(rpName.trim())) {
							propertySet.add(rpName.trim());
						}
					}
				}
			}
		    }
		}
	}
    }
    
    /**
     * Get all custom property overrides for a Resource Environment Provider.
     * @return a HashMap with local overrides if they exists,
     *         or a HashMap with global values
     *         or an empty HashMap.
     * @throws Exception if we got a configuration problem.
     */
    public static Map<String,String[]> getCustomProperties(String resourceProviderName) throws Exception {
	HashMap<String,String[]> properties = new HashMap<String,String[]>();
	resourceProviderName = PROVIDER_PREFIX + resourceProviderName;
	try {
		// The order is the reverse of getCustomProperty: each later root replaces names an earlier
		// one set. Root 0 therefore takes precedence over 2, 3 and 4, as it does in the
		// single-value lookup.
		getCustomProperties(resourceProviderName, properties, 4);
		getCustomProperties(resourceProviderName, properties, 3);
		getCustomProperties(resourceProviderName, properties, 2);
		getCustomProperties(resourceProviderName, properties, 0);
		return properties;
	} catch (Exception e) { 
		// Configuration -> fail fast and loud
		throw e;
	}	
    }
    
    /**
     * Collects the custom properties of the given resource provider under the given root into the map.
     * Values of a property name repeated within the provider are gathered into one value array;
     * a name found again under a later root replaces the earlier values.<br><br> 
     * Note: a property with a null value is stored with a null array.
     * 
     * @param resourceProviderName a resource provider name
     * @param map the map of property values
     * @param rootIndex the root element to search under
     * @throws Exception
     */
    private static void getCustomProperties(String resourceProviderName, Map<String,String[]> map, int rootIndex) throws Exception {
        if (iRepository == null) {
		initRepository();
		if (iRepository == null) return;
	}
        EList envProviders = null;
        Map<Integer, EList> wS = getCurrentWorkspace();
        
        if (wS != null)
        	envProviders = wS.get(Integer.valueOf(rootIndex));	
        if (envProviders==null) {
		ConfigRoot configRoot = iRepository.getConfigRoot();
		if (configRoot.getValue(rootIndex) != null) {
	            envProviders = configRoot.getResource(rootIndex, RESOURCES_XML).getContents();
		    // set EList in WorkSpace
		    if (wS != null) {
		        wS.put(Integer.valueOf(rootIndex),envProviders);
		    }
		}
        }    
        
	if (envProviders != null) {
		for (Object envProvider: envProviders) {
		    if (envProvider instanceof ResourceEnvironmentProvider) {
			ResourceEnvironmentProvider resourceProvider = (ResourceEnvironmentProvider)envProvider;
			if (resourceProvider.getName().equals(resourceProviderName)) {
	    			// Tracks only the names seen in this provider during this call. A name already
	    			// in the map from another root is replaced, not appended to.
	    			Set<String> duplicates = new HashSet<String>();
				for (Iterator i = (resourceProvider.getPropertySet().getResourceProperties()).iterator(); i.hasNext();) {
					J2EEResourceProperty rp = (J2EEResourceProperty)i.next();
					String rpName = rp.getName();
					String rpValue = rp.getValue();
					if (rpName != null) {
						rpName = rpName.trim();
						if (rpValue != null) {
							rpValue = rpValue.trim();
							// Values that are blank after trimming are ignored and leave any
							// earlier entry for the name unchanged.
							if (rpValue.length() > 0) {
								String vals[] = map.get(rpName);
								// Repeated names in one provider accumulate. For example, values
								// a, b, c give {a}, then {a, b}, then {a, b, c}.
								if (vals != null && duplicates.contains(rpName)) {
									// rebuild expanded value array, append new value then store
									String tmp[] = new String[vals.length + 1];
									System.arraycopy(vals, 0, tmp, 0, vals.length);
									tmp[tmp.length - 1] = rpValue;
									vals = tmp;
								} else {
									// build single value array and store
									vals = new String[1];
									vals[0] = rpValue;
									duplicates.add(rpName);
								}
								map.put(rpName, vals);
							}
						} else {
							// A null value stores a null array and drops the values gathered so
							// far for this name. A later non-null value then starts a new
							// single-value array.
							map.put(rpName, null);
						}
					}
				}
			}
		    }
		}
	}	 	
    }

    /*
     * Initializes the runtime repository singleton. This method is synchronized.
     */
    private static synchronized void initRepository() {
    	// Checked again under the class lock because callers test the field without it, so two
    	// threads may both get this far.
    	if (iRepository != null) return;
        try {
        	iRepository = (Repository) WsServiceRegistry.getService(RepositoryAccess.class, Repository.class);
        } catch (Exception ex) {
        	// A failure is logged, not thrown. The field stays null and the next call tries again.
        	logger.error("initRepository", "INIT_REPOSITORY_ERROR_0", null, ex); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
    
	    private static LogMgr logger = Log.get("com.ibm.mm.was.core.resources.Messages", //$NON-NLS-1$
	RepositoryAccess.class);
	    /**
	     * Checks if we have a repository.
	     * @return true if a repository exists otherwise false.
	     */
    public static boolean hasRepositoryReference() {
        // Does not trigger initialization, so this is false until one of the lookups has loaded
        // the repository.
        if (iRepository != null) {
        	return true;
        } else {
        	return false;
        }
    }
   
}
