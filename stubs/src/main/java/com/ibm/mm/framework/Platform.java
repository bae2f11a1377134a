/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.framework;

import com.ibm.mm.framework.platform.GenericWebAppServerPlatform;
import com.ibm.mm.framework.services.IConfigChangeBroker;
import com.ibm.mm.framework.services.IConfigChangeListener;
import com.ibm.mm.framework.services.IConfigService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The platform the mashup server runs on: created once from the first platform extension that is
 * valid, else the generic one; it holds the platform services and properties.
 */
public abstract class Platform {
    public static final String CONFIG_SERVICE = "com.ibm.mashups.service.config";
    public static final String CONFIG_CHANGE_BROKER = "com.ibm.mashups.service.ccbroker";
    private static final Logger LOGGER = Logger.getLogger(Platform.class.getName());

    private static Platform instance;
    private static List<String> extensions = new ArrayList<String>();
    private static ClassLoader loader;

    private final Map<String, IPlatformService> services = new HashMap<String, IPlatformService>();
    private final Map<String, Object> properties = new HashMap<String, Object>();

    /** The host names the platform extensions of the loaded plug-ins. */
    public static synchronized void setPlatformExtensions(ClassLoader classLoader, List<String> classNames) {
        loader = classLoader;
        extensions = classNames;
    }

    public static synchronized Platform getInstance() {
        if (instance == null) {
            for (String className : extensions) {
                try {
                    Platform candidate = (Platform) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
                    if (candidate.isValid()) {
                        instance = candidate;
                        break;
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot load platform " + className, e);
                }
            }
            if (instance == null) instance = new GenericWebAppServerPlatform();
            LOGGER.info("Platform chosen: " + instance.getClass().getName());
            instance.initialize();
        }
        return instance;
    }

    protected void initialize() {
    }

    public boolean isValid() {
        return true;
    }

    public void registerPlatformService(String type, IPlatformService service) {
        registerPlatformService(type, null, service);
    }

    /** Registers a service; a config service registered while a change broker is, is told of changes. */
    public synchronized void registerPlatformService(String type, String name, IPlatformService service) {
        services.put(name == null ? type : type + "#" + name, service);
        LOGGER.info("Registered platform service " + type + (name == null ? "" : " [" + name + "]") + ": "
                + service.getClass().getName());
        IConfigChangeBroker broker = (IConfigChangeBroker) services.get(CONFIG_CHANGE_BROKER);
        if (broker != null && service instanceof IConfigChangeListener) {
            broker.addConfigChangeListener((IConfigChangeListener) service, name == null ? type : name);
        }
    }

    public synchronized IPlatformService getPlatformService(String type) {
        return services.get(type);
    }

    public synchronized IPlatformService getPlatformService(String type, String name) {
        return services.get(type + "#" + name);
    }

    public IConfigService getConfigService() {
        return (IConfigService) getPlatformService(CONFIG_SERVICE);
    }

    public synchronized void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public synchronized Object getProperty(String name) {
        return properties.get(name);
    }

    public abstract String getName();

    public abstract boolean isWASBased();

    public abstract String getSpaceRootDir();

    public abstract String getHttpPort();

    public abstract String getHttpsPort();

    public abstract String getServerIdentifier(boolean useHash);

    public abstract boolean isSecurityEnabled();

    public abstract String isAnonymousAccess(HttpServletRequest request);

    public abstract boolean hasAdminPriviledges(HttpServletRequest request);

    public abstract void invalidateSession(HttpServletRequest request, HttpServletResponse response);
}
