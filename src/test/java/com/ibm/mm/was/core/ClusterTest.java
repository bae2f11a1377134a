/*
 * Sets the cluster sampleCluster in the cell's cluster resources and checks that the admin target
 * becomes that cluster. It checks that a deployment is staged as an EAR under wstemp/staging and
 * mapped to the cluster. It also checks that a second archive with the same application name
 * updates the running application.
 */
package com.ibm.mm.was.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.mm.framework.Platform;
import com.ibm.mm.was.core.admin.WASAdminClient;
import com.ibm.mm.was.core.admin.WASAdminService;
import com.ibm.mm.was.core.admin.WarWidgetsTracker;
import com.ibm.websphere.management.application.client.AppDeploymentTask;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.Host;

/** J12: on a managed node of a cell with the configured cluster, archives go through staging to the cluster. */
class ClusterTest {

    @Test
    void anArchiveIsStagedInstalledOnTheClusterAndUpdated() throws Exception {
        File profile = TestServer.profile();
        // The cluster name is a Mashups_ConfigService property under the cluster's own scope, read
        // back through the config service below.
        TestServer.resources(profile, TestServer.CELL + "/clusters/sampleCluster", TestServer.provider("Mashups_ConfigService",
                "com.ibm.mashups.cluster", "sampleCluster"));
        Host host = TestServer.start(profile);
        assertEquals("sampleCluster", Platform.getInstance().getConfigService().getString("com.ibm.mashups.cluster"));
        // The admin target names the cluster, not the server.
        assertEquals("WebSphere:cell=sampleCell,cluster=sampleCluster",
                WASAdminService.getInstance().getTargetName(WASAdminClient.getInstance().getAdminClient()));

        assertTrue(TestServer.deploy(host, TestServer.war("sample", Map.of())).isSuccess());
        assertTrue(new File(profile, "wstemp/staging/sample.ear").exists());
        // The second item of the application info is the module-mapping task, and row 1, column 2
        // of its data holds the target.
        AppDeploymentTask modules = (AppDeploymentTask) host.server.appManagement.getApplicationInfo("SampleWidgets", null, null).get(1);
        assertEquals("WebSphere:cell=sampleCell,cluster=sampleCluster", modules.getTaskData()[1][2]);
        // Waits until no ClusterHammer thread is alive and the tracker shows the sample's two
        // categories, so the update starts from a settled install.
        DeployTest.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getSimpleName().equals("ClusterHammer"))
                && WarWidgetsTracker.getInstance().getCategories().size() == 2);

        // The application name SampleWidgets is the same and the version is 2, so this deploy is
        // an update; its staged EAR and expanded module are named after the new archive.
        File update = TestServer.war("sample-2", Map.of("WEB-INF/mashups.properties", TestServer.properties("SampleWidgets", "sample", "2")));
        assertTrue(TestServer.deploy(host, update).isSuccess());
        assertTrue(new File(profile, "wstemp/staging/sample-2.ear").exists());
        assertTrue(new File(profile, "installedApps/sampleCell/SampleWidgets.ear/sample-2.war").isDirectory());
        assertTrue(WarWidgetsTracker.getInstance().getAppInfo("SampleWidgets").isRunning());
    }
}
