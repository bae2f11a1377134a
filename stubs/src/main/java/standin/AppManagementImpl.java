/*
 * Stand-in machinery, not the real application server: the server's application management. Installed
 * applications are folders installedApps/<cell>/<app>.ear/ (each WAR expanded into its own folder); a
 * running application has its Application MBean registered. Every change is told through
 * notifications, as the server does.
 */
package standin;

import com.ibm.websphere.management.application.AppManagement;
import com.ibm.websphere.management.application.AppNotification;
import com.ibm.websphere.management.application.client.AppDeploymentTask;
import com.ibm.websphere.management.exception.AdminException;
import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.websphere.security.WSSecurityHelper;
import com.ibm.websphere.security.auth.WSSubject;
import com.ibm.websphere.security.cred.WSCredential;
import com.ibm.ws.security.core.SecurityContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.security.auth.Subject;

import org.w3c.dom.Element;

/**
 * Plays the server's application management over the profile's installedApps folder: the
 * constructor starts every installed application, each start registers an Application MBean in
 * running, and each stop unregisters it. Install, redeploy, start, stop and uninstall pass
 * checkAdmin first. When server security is on, a caller passes only with a credential naming the
 * primaryAdminId of security.xml, or under the system identity. Changes are reported through
 * notifications from the AppManagement broadcaster.
 */
public class AppManagementImpl implements AppManagement {

    private final ServerRuntime runtime;
    private final ServerRuntime.Broadcaster broadcaster;
    private final Map<String, ServerRuntime.Broadcaster> running = new HashMap<String, ServerRuntime.Broadcaster>();

    AppManagementImpl(ServerRuntime runtime) throws Exception {
        this.runtime = runtime;
        broadcaster = runtime.new Broadcaster("WebSphere:type=AppManagement,name=AppManagement," + processKeys());
        // the server starts its installed applications when it boots
        for (Object app : listApplications(null, null, null)) {
            start((String) app);
        }
    }

    private String processKeys() {
        return "process=" + runtime.server + ",node=" + runtime.node + ",cell=" + runtime.cell;
    }

    private File dir(String app) {
        return new File(runtime.installedApps(), app + ".ear");
    }

    private void tell(String task, String app) {
        broadcaster.send("websphere.admin.appmgmt", task + " " + app, new AppNotification(task, "Completed", app));
    }

    /** Changes need an administrator once server security is on; the system identity is one. */
    private void checkAdmin(String operation) throws AdminException {
        if (!WSSecurityHelper.isServerSecurityEnabled() || SecurityContext.isSystem()) return;
        try {
            Subject caller = WSSubject.getCallerSubject();
            String admin = WSSecurityHelper.securityAttribute("primaryAdminId");
            if (caller != null && admin != null) {
                for (WSCredential credential : caller.getPublicCredentials(WSCredential.class)) {
                    if (admin.equals(credential.getUniqueSecurityName())) return;
                }
            }
        } catch (Exception e) {
            // no usable credential
        }
        throw new AdminException(new ConnectorException("ADMN0022E: Access is denied for the " + operation
                + " operation on AppManagement MBean because of insufficient or empty credentials."));
    }

    private void requireInstalled(String app) throws AdminException {
        if (!dir(app).isDirectory()) throw new AdminException("ADMA0043E: " + app + " is not installed.");
    }

    /**
     * Here the install finishes before the method returns, and prefs and session are not read. The
     * server's AppManagement runs an install asynchronously, takes its options from the
     * preferences table, and reports completion through notifications.
     */
    public void installApplication(String ear, String app, Hashtable prefs, String session) throws AdminException {
        checkAdmin("installApplication");
        if (dir(app).exists()) throw new AdminException("ADMA5016E: An application named " + app + " already exists.");
        expand(new File(ear), dir(app));
        tell("InstallApplication", app);
    }

    public void redeployApplication(String ear, String app, Hashtable prefs, String session) throws AdminException {
        checkAdmin("redeployApplication");
        requireInstalled(app);
        delete(dir(app));
        expand(new File(ear), dir(app));
        tell("UninstallApplication", app);
        tell("InstallApplication", app);
        tell("UpdateApplication", app);
    }

    public String startApplication(String app, Hashtable prefs, String session) throws AdminException {
        checkAdmin("startApplication");
        requireInstalled(app);
        start(app);
        return app;
    }

    private synchronized void start(String app) throws AdminException {
        if (running.containsKey(app)) return;
        try {
            ServerRuntime.Broadcaster mbean = runtime.new Broadcaster("WebSphere:type=Application,name=" + app + "," + processKeys());
            running.put(app, mbean);
            mbean.send("j2ee.state.running", app + " started", null);
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    public String stopApplication(String app, Hashtable prefs, String session) throws AdminException {
        checkAdmin("stopApplication");
        stop(app);
        return app;
    }

    private synchronized void stop(String app) throws AdminException {
        ServerRuntime.Broadcaster mbean = running.remove(app);
        if (mbean == null) return;
        mbean.send("j2ee.state.stopped", app + " stopped", null);
        try {
            mbean.unregister();
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    public void uninstallApplication(String app, Hashtable prefs, String session) throws AdminException {
        checkAdmin("uninstallApplication");
        requireInstalled(app);
        stop(app);
        delete(dir(app));
        tell("UninstallApplication", app);
    }

    public Vector listApplications(String target, Hashtable prefs, String session) {
        Vector<String> apps = new Vector<String>();
        File[] ears = runtime.installedApps().listFiles(f -> f.isDirectory() && f.getName().endsWith(".ear"));
        for (File ear : ears == null ? new File[0] : ears) {
            apps.add(ear.getName().substring(0, ear.getName().length() - 4));
        }
        return apps;
    }

    public boolean checkIfAppExists(String app, Hashtable prefs, String session) {
        return dir(app).isDirectory();
    }

    /** The deployment tasks of an installed application, read from its installed files. */
    public Vector getApplicationInfo(String app, Hashtable prefs, String session) throws AdminException {
        requireInstalled(app);
        String target = runtime.cluster != null ? "WebSphere:cell=" + runtime.cell + ",cluster=" + runtime.cluster
                : "WebSphere:cell=" + runtime.cell + ",node=" + runtime.node + ",server=" + runtime.server;
        try {
            List<Element> modules = Xml.children(Xml.parse(new File(dir(app), "META-INF/application.xml")).getDocumentElement(), "module");
            String[][] map = new String[modules.size() + 1][];
            String[][] roots = new String[modules.size() + 1][];
            map[0] = new String[] { "module", "uri", "server", "moduletype" };
            roots[0] = new String[] { "module", "uri", "web.contextroot" };
            for (int i = 0; i < modules.size(); i++) {
                Element web = Xml.children(modules.get(i), "web").get(0);
                String war = Xml.text(web, "web-uri");
                String uri = war + ",WEB-INF/web.xml";
                map[i + 1] = new String[] { war.replaceAll("\\.war$", ""), uri, target, "Web Module" };
                roots[i + 1] = new String[] { map[i + 1][0], uri, Xml.text(web, "context-root") };
            }
            Vector<AppDeploymentTask> tasks = new Vector<AppDeploymentTask>();
            tasks.add(new AppDeploymentTask("AppDeploymentOptions", new String[][] { { "installed.ear.destination" },
                    { "${APP_INSTALL_ROOT}/" + runtime.cell } }));
            tasks.add(new AppDeploymentTask("MapModulesToServers", map));
            tasks.add(new AppDeploymentTask("CtxRootForWebMod", roots));
            return tasks;
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    public String getDistributionStatus(String app, Hashtable prefs, String session) {
        if (runtime.cluster == null) return "unknown";
        tell("AppDistributionNode", app);
        return "distributed";
    }

    /** Expands an EAR into a folder, each WAR into a folder of its own name. */
    private static void expand(File ear, File target) throws AdminException {
        try (ZipFile zip = new ZipFile(ear)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                if (entry.isDirectory()) continue;
                try (InputStream in = zip.getInputStream(entry)) {
                    if (entry.getName().endsWith(".war")) {
                        unzip(in, new File(target, entry.getName()));
                    } else {
                        copy(in, new File(target, entry.getName()));
                    }
                }
            }
        } catch (IOException e) {
            throw new AdminException(e);
        }
    }

    private static void unzip(InputStream in, File target) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry entry; (entry = zin.getNextEntry()) != null;) {
            File file = new File(target, entry.getName());
            if (!file.toPath().normalize().startsWith(target.toPath().normalize())) throw new IOException("bad entry " + entry.getName());
            if (entry.isDirectory()) file.mkdirs();
            else copy(zin, file);
        }
    }

    private static void copy(InputStream in, File file) throws IOException {
        file.getParentFile().mkdirs();
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void delete(File dir) {
        try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
            paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            // nothing to delete
        }
    }
}
