/*
 * Deletes the node's serverindex.xml before starting, then checks the default ports and that the
 * admin client cannot connect on 2809.
 */
package com.ibm.mm.was.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.mm.framework.Platform;
import com.ibm.mm.was.core.admin.WASAdminClient;
import com.ibm.mm.was.core.admin.WASAdminException;

import java.io.File;

import org.junit.jupiter.api.Test;

/** J3 and J4: without a readable serverindex.xml the default ports are taken, and the server refuses 2809. */
class FallbackPortsTest {

    @Test
    void defaultPortsWithoutServerIndex() throws Exception {
        File profile = TestServer.profile();
        // Asserting the delete keeps the test from passing against an index that was never
        // removed.
        assertTrue(new File(profile, TestServer.NODE + "/serverindex.xml").delete());
        TestServer.start(profile);
        assertEquals("9080", Platform.getInstance().getHttpPort());
        assertEquals("9443", Platform.getInstance().getHttpsPort());
        WASAdminException refused = assertThrows(WASAdminException.class, () -> WASAdminClient.getInstance().getAdminClient());
        // The cause message names port 2809, the port that was tried.
        assertTrue(refused.getCause().getMessage().contains("port 2809"), refused.getCause().getMessage());
    }
}
