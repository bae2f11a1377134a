/*
 * Stand-in machinery, not the real mashup server: its part in loading the plug-in. It boots the
 * server stand-in on a profile, reads the plug-in's META-INF/MANIFEST.MF (Bundle-Activator) and
 * plugin.xml (extensions), picks the platform, starts the bundle, runs the startup extensions and
 * sets the server state to STARTED. Extensions are then created by their class names.
 */
package standin;

import com.ibm.mm.framework.IStartup;
import com.ibm.mm.framework.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads plugin.xml into lists of class names keyed by extension point, in file order, and loads
 * them through a class loader over the plug-in folder; start uses the platform, activator and
 * startup names, and extension creates only the first class listed for a point, once, then reuses
 * it.
 */
public final class Host {
    public static final String PLATFORM = "com.ibm.mm.framework.platform";
    public static final String STARTUP = "com.ibm.mm.framework.startup";
    public static final String DEPLOYER = "com.ibm.mm.widgets.deployer";
    public static final String CONTRIBUTOR = "com.ibm.mm.widgets.registry.contributor";
    public static final String CATALOG = "com.ibm.mashups.catalog.modelprovider";
    public static final String INITIALIZER = "com.ibm.mm.framework.rest.initializer";
    public static final String THEMES = "com.ibm.mm.framework.theme.provider";
    private static final Logger LOGGER = Logger.getLogger(Host.class.getName());

    public final ServerRuntime server;
    private final ClassLoader loader;
    private final Map<String, List<String>> extensions = new HashMap<String, List<String>>();
    private final Map<String, Object> instances = new HashMap<String, Object>();

    private Host(ServerRuntime server, File plugin) throws Exception {
        this.server = server;
        this.loader = new URLClassLoader(new URL[] { plugin.toURI().toURL() }, Host.class.getClassLoader());
        NodeList points = Xml.parse(new File(plugin, "plugin.xml")).getElementsByTagName("extension");
        for (int i = 0; i < points.getLength(); i++) {
            Element point = (Element) points.item(i);
            for (Element e : Xml.children(point, null)) {
                extensions.computeIfAbsent(point.getAttribute("point"), p -> new ArrayList<String>()).add(e.getAttribute("class"));
            }
        }
    }

    /** Boots the server on the profile and loads the plug-in from its folder, as the mashup server does. */
    public static Host start(File profile, File plugin) throws Exception {
        Host host = new Host(ServerRuntime.boot(profile), plugin);
        Platform.setPlatformExtensions(host.loader, host.classes(PLATFORM));
        Platform.getInstance();
        Manifest manifest;
        try (InputStream in = new FileInputStream(new File(plugin, "META-INF/MANIFEST.MF"))) {
            manifest = new Manifest(in);
        }
        String activator = manifest.getMainAttributes().getValue("Bundle-Activator");
        // Every call on this context throws UnsupportedOperationException, unlike an OSGi
        // framework's working BundleContext, so an activator that touches its context fails here.
        BundleContext context = (BundleContext) Proxy.newProxyInstance(host.loader, new Class<?>[] { BundleContext.class },
                (proxy, method, args) -> {
                    throw new UnsupportedOperationException("BundleContext." + method.getName());
                });
        ((BundleActivator) host.create(activator)).start(context);
        LOGGER.info("Bundle " + manifest.getMainAttributes().getValue("Bundle-SymbolicName") + " started");
        for (String startup : host.classes(STARTUP)) {
            ((IStartup) host.create(startup)).earlyStartup();
            LOGGER.info("earlyStartup done: " + startup);
        }
        host.server.serverService.setState("STARTED");
        return host;
    }

    private List<String> classes(String point) {
        return extensions.getOrDefault(point, new ArrayList<String>());
    }

    private Object create(String className) throws ReflectiveOperationException {
        return Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
    }

    /** The (one) extension of a point, created on first use. */
    public synchronized <T> T extension(String point, Class<T> type) throws ReflectiveOperationException {
        if (!instances.containsKey(point)) instances.put(point, create(classes(point).get(0)));
        return type.cast(instances.get(point));
    }

    /** A request of a user; its session is its "was.session" attribute. */
    public static HttpServletRequest request(String scheme, String serverName, int port, String user, Map<String, Object> attributes) {
        // Only the listed methods answer; the URI is always "/mum/", and getSession returns the
        // attribute or null without creating a session, unlike a servlet container.
        return (HttpServletRequest) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getScheme": return scheme;
                    case "getServerName": return serverName;
                    case "getServerPort": return port;
                    case "getRemoteUser": return user;
                    case "getRequestURI": return "/mum/";
                    case "getAttribute": return attributes.get(args[0]);
                    case "getSession": return attributes.get("was.session");
                    case "toString": return scheme + "://" + serverName + ":" + port + " as " + user;
                    default: throw new UnsupportedOperationException("HttpServletRequest." + method.getName());
                    }
                });
    }
}
