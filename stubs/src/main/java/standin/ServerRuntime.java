/*
 * Stand-in machinery, not the real application server: the server process that the plug-in's host
 * runs in. Its state lives in a profile folder laid out like the server's (config/cells/<cell>/...,
 * installedApps/<cell>/). It holds the server's JMX MBeanServer, the runtime services and the
 * application management, and delivers notifications on one separate thread, in order.
 */
package standin;

import com.ibm.websphere.cache.DistributedMap;
import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.ws.management.service.Admin;
import com.ibm.ws.runtime.service.ConfigRoot;
import com.ibm.ws.runtime.service.Repository;
import com.ibm.ws.runtime.service.Server;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.QueryExp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keeps one current instance, replaced on each boot, whose cell, node, server and cluster names
 * are the first subfolder listed in each profile folder, or null when there is none; each
 * Broadcaster registers itself on creation and takes on the extended listeners whose pattern
 * matches its name, and all clients and the admin service use the same in-memory MBeanServer.
 */
public final class ServerRuntime {

    private static ServerRuntime current;

    public final File profile;
    public final String cell, node, server, cluster;
    private final MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer("WebSphere");
    public final Server serverService = new Server();
    public final Admin admin = new Admin();
    public final AppManagementImpl appManagement;
    private final ExecutorService notifier = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "server-notifications");
        t.setDaemon(true);
        return t;
    });
    private final AtomicLong sequence = new AtomicLong();
    private final Map<String, DistributedMap> caches = new HashMap<String, DistributedMap>();
    private final Map<ObjectName, Broadcaster> mbeans = new ConcurrentHashMap<ObjectName, Broadcaster>();
    /** Extended listeners: {name or pattern, listener, filter, handback}; they also join MBeans registered later. */
    private final List<Object[]> extendedListeners = new CopyOnWriteArrayList<Object[]>();

    /** An MBean that only sends notifications. */
    public interface BroadcasterMBean {
    }

    public class Broadcaster extends NotificationBroadcasterSupport implements BroadcasterMBean {
        final ObjectName name;

        Broadcaster(String name) throws Exception {
            super(notifier);
            this.name = new ObjectName(name);
            mbeanServer.registerMBean(this, this.name);
            mbeans.put(this.name, this);
            for (Object[] l : extendedListeners) {
                if (((ObjectName) l[0]).apply(this.name)) addNotificationListener((NotificationListener) l[1], (NotificationFilter) l[2], l[3]);
            }
        }

        public void unregister() throws Exception {
            mbeans.remove(name);
            mbeanServer.unregisterMBean(name);
        }

        public void send(String type, String message, Object userData) {
            Notification n = new Notification(type, name, sequence.incrementAndGet(), message);
            n.setUserData(userData);
            sendNotification(n);
        }
    }

    private ServerRuntime(File profile) throws Exception {
        this.profile = profile.getAbsoluteFile();
        cell = onlyFolder(new File(this.profile, "config/cells"));
        node = onlyFolder(new File(cellDir(), "nodes"));
        server = onlyFolder(new File(nodeDir(), "servers"));
        cluster = onlyFolder(new File(cellDir(), "clusters"));
        appManagement = new AppManagementImpl(this);
        if (cluster != null) {
            new Broadcaster("WebSphere:type=Cluster,name=" + cluster + ",cell=" + cell);
        }
    }

    /** Boots the server on a profile folder, as the server's JVM does. */
    public static synchronized ServerRuntime boot(File profile) throws Exception {
        current = new ServerRuntime(profile);
        System.setProperty("user.install.root", current.profile.getPath());
        System.setProperty("WASPlatform", "true");
        WsServiceRegistry.addService(Repository.class, new Repository(current));
        WsServiceRegistry.addService(Admin.class, current.admin);
        WsServiceRegistry.addService(Server.class, current.serverService);
        return current;
    }

    public static ServerRuntime get() {
        return current;
    }

    private static String onlyFolder(File dir) {
        File[] dirs = dir.listFiles(File::isDirectory);
        return dirs == null || dirs.length == 0 ? null : dirs[0].getName();
    }

    public File cellDir() {
        return new File(profile, "config/cells/" + cell);
    }

    public File nodeDir() {
        return new File(cellDir(), "nodes/" + node);
    }

    public File installedApps() {
        return new File(profile, "installedApps/" + cell);
    }

    public String processType() {
        return cluster != null ? "ManagedProcess" : "UnManagedProcess";
    }

    /** The scope folder of a configuration root: 0 server, 2 cluster, 3 node, 4 cell, 1 none. */
    public File scope(int index) {
        switch (index) {
        case 0: return new File(nodeDir(), "servers/" + server);
        case 2: return cluster == null ? null : new File(cellDir(), "clusters/" + cluster);
        case 3: return nodeDir();
        case 4: return cellDir();
        default: return null;
        }
    }

    /** The port of one of this server's endpoints in the node's serverindex.xml, or -1. */
    public int endpointPort(String endpointName) {
        try {
            Document doc = Xml.parse(new File(nodeDir(), "serverindex.xml"));
            NodeList entries = doc.getElementsByTagName("serverEntries");
            for (int i = 0; i < entries.getLength(); i++) {
                Element entry = (Element) entries.item(i);
                if (!server.equals(entry.getAttribute("serverName"))) continue;
                for (Element endpoint : Xml.children(entry, "specialEndpoints")) {
                    if (endpointName.equals(endpoint.getAttribute("endPointName"))) {
                        return Integer.parseInt(Xml.children(endpoint, "endPoint").get(0).getAttribute("port"));
                    }
                }
            }
        } catch (Exception e) {
            // no such file or endpoint
        }
        return -1;
    }

    private Broadcaster mbean(ObjectName name) throws InstanceNotFoundException {
        Broadcaster mbean = mbeans.get(name);
        if (mbean == null) throw new InstanceNotFoundException(String.valueOf(name));
        return mbean;
    }

    /** A new client of this server's MBeanServer. */
    public AdminClient client(Properties props) {
        return new AdminClient() {
            public Set<ObjectName> queryNames(ObjectName name, QueryExp query) {
                return mbeanServer.queryNames(name, query);
            }
            public void addNotificationListener(ObjectName name, NotificationListener l, NotificationFilter f, Object handback)
                    throws InstanceNotFoundException {
                mbean(name).addNotificationListener(l, f, handback);
            }
            public void addNotificationListenerExtended(ObjectName name, NotificationListener l, NotificationFilter f, Object handback) {
                extendedListeners.add(new Object[] { name, l, f, handback });
                for (Broadcaster b : mbeans.values()) if (name.apply(b.name)) b.addNotificationListener(l, f, handback);
            }
            public void removeNotificationListenerExtended(ObjectName name, NotificationListener l) {
                extendedListeners.removeIf(e -> e[1] == l && name.equals(e[0]));
                for (Broadcaster b : mbeans.values()) {
                    try {
                        if (name.apply(b.name)) b.removeNotificationListener(l);
                    } catch (ListenerNotFoundException e) {
                        // not listening there
                    }
                }
            }
            public String getType() {
                return props.getProperty("type");
            }
            public Properties getConnectorProperties() {
                return props;
            }
        };
    }

    /** The server's own admin service. */
    public AdminService adminService() {
        return new AdminService() {
            public String getProcessType() { return processType(); }
            public String getCellName() { return cell; }
            public String getNodeName() { return node; }
            public String getProcessName() { return server; }
            // Returns a client of this same MBeanServer with connector type SOAP and reaches no
            // other process, unlike a managed server, whose deployment manager client connects to
            // the deployment manager.
            public AdminClient getDeploymentManagerAdminClient() throws ConnectorException {
                Properties props = new Properties();
                props.setProperty("type", "SOAP");
                return client(props);
            }
            public Set<ObjectName> queryNames(ObjectName name, QueryExp query) {
                return mbeanServer.queryNames(name, query);
            }
            public void removeNotificationListener(ObjectName name, NotificationListener l)
                    throws InstanceNotFoundException, ListenerNotFoundException {
                mbean(name).removeNotificationListener(l);
            }
        };
    }

    /** The object cache instance bound at a JNDI name, when a resources.xml file declares one. */
    public synchronized DistributedMap cache(String jndiName) {
        // Caches exist only for ObjectCacheInstance entries in resources.xml at the server,
        // cluster, node and cell scopes; each is made once per JNDI name and kept for later calls.
        if (!cacheNames().contains(jndiName)) return null;
        return caches.computeIfAbsent(jndiName, CacheMap::new);
    }

    /** The JNDI names of the object cache instances that the resources.xml files declare. */
    public Set<String> cacheNames() {
        Set<String> names = new java.util.HashSet<String>();
        for (int i = 0; i <= 4; i++) {
            File dir = scope(i);
            if (dir == null || !new File(dir, "resources.xml").exists()) continue;
            try {
                NodeList all = Xml.parse(new File(dir, "resources.xml")).getElementsByTagName("*");
                for (int j = 0; j < all.getLength(); j++) {
                    Element e = (Element) all.item(j);
                    if (e.getAttribute("xmi:type").endsWith("ObjectCacheInstance")) names.add(e.getAttribute("jndiName"));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return names;
    }

    /** The configuration root of the repository service. */
    public ConfigRoot configRoot() {
        return new ConfigRoot(this);
    }
}
