/*
 * Starts one server on a fresh profile and checks what the platform reports: name, ports from
 * serverindex.xml, identifiers, security and anonymous access, admin privileges, session
 * invalidation and the RMI admin connection. The tests share the profile, and the anonymous-access
 * test writes security.xml back to disabled at its end.
 */
package com.ibm.mm.was.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.mm.framework.Platform;
import com.ibm.mm.was.core.admin.WASAdminClient;
import com.ibm.mm.was.core.admin.WASAdminService;
import com.ibm.mm.was.core.internal.utils.ServerIndexParser;
import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.security.auth.WSSubject;
import com.ibm.wsspi.servlet.session.IBMSessionExt;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** J3 and J4: what the platform tells the host, and the admin connection on the server's RMI port. */
class PlatformTest {
    private static File profile;
    private static Platform platform;

    @BeforeAll
    static void boot() throws Exception {
        profile = TestServer.profile();
        TestServer.start(profile);
        platform = Platform.getInstance();
    }

    @Test
    void namesPortsAndIdentifierComeFromTheServer() throws Exception {
        assertEquals("WebSphere Application Server", platform.getName());
        assertTrue(platform.isWASBased());
        assertEquals(profile.getPath(), platform.getSpaceRootDir());
        // The ports are 9081 and 9444, unlike the 9080 and 9443 defaults used without a
        // serverindex.xml.
        assertEquals("9081", platform.getHttpPort());
        assertEquals("9444", platform.getHttpsPort());
        // The plain identifier is the cell, node and server names concatenated.
        assertEquals("sampleCellsampleNodeserver1", platform.getServerIdentifier(false));
        // The hashed form is the MD5 of that string as 32 lowercase hex digits, zero-padded by
        // %032x.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("sampleCellsampleNodeserver1".getBytes("UTF-8"))));
        assertEquals(md5, platform.getServerIdentifier(true));
    }

    @Test
    void aPortIsOnlyTheServersOwnAndTheIndexIsClosedAfterReading() throws Exception {
        // server1 of otherNode has only the plain endpoint, and server2 has only the secure one.
        TestServer.write(new File(profile, TestServer.CELL + "/nodes/otherNode/serverindex.xml"), "<index>"
                + "<serverEntries serverName=\"server1\"><specialEndpoints endPointName=\"WC_defaulthost\"><endPoint port=\"9082\"/></specialEndpoints></serverEntries>"
                + "<serverEntries serverName=\"server2\"><specialEndpoints endPointName=\"WC_defaulthost_secure\"><endPoint port=\"9445\"/></specialEndpoints></serverEntries></index>");
        assertEquals("9082", ServerIndexParser.getPort("sampleCell", "otherNode", "server1", "WC_defaulthost"));
        // The secure lookup for server1 returns null rather than server2's 9445.
        assertNull(ServerIndexParser.getPort("sampleCell", "otherNode", "server1", "WC_defaulthost_secure"));
        // On Linux, /proc/self/fd lists this process's open file descriptors, and none may still
        // point at otherNode's index; links that cannot be read count as not matching.
        try (Stream<Path> open = Files.list(Path.of("/proc/self/fd"))) {
            assertFalse(open.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().contains("otherNode");
                } catch (Exception e) {
                    return false;
                }
            }));
        }
    }

    @Test
    void anonymousAccessOnlyWithSecurityAndAnUnauthenticatedCaller() throws Exception {
        // A request with no user name.
        HttpServletRequest request = Host.request("http", "localhost", 9081, null, new HashMap<String, Object>());
        WSSubject.setCallerSubject(TestServer.subject("UNAUTHENTICATED"));
        assertFalse(platform.isSecurityEnabled());
        // With security off, even an unauthenticated caller is not anonymous.
        assertEquals("false", platform.isAnonymousAccess(request));

        TestServer.write(new File(profile, TestServer.CELL + "/security.xml"), "<security enabled=\"true\"/>");
        // Security is read from the cell's security.xml, and the change is seen without a restart.
        assertTrue(platform.isSecurityEnabled());
        assertEquals("true", platform.isAnonymousAccess(request));
        WSSubject.setCallerSubject(TestServer.subject("uid=bob"));
        // An authenticated subject, or no subject at all, is not anonymous.
        assertEquals("false", platform.isAnonymousAccess(request));
        WSSubject.setCallerSubject(null);
        assertEquals("false", platform.isAnonymousAccess(request));
        // Restores security to off for the other tests in this class.
        TestServer.write(new File(profile, TestServer.CELL + "/security.xml"), "<security enabled=\"false\"/>");
    }

    @Test
    void adminPrivilegesFollowTheMmWasApplication() {
        assertFalse(platform.hasAdminPriviledges(null));
        // Privileges follow the existence of the mm.was.ear directory under the cell's installed
        // applications.
        new File(profile, "installedApps/sampleCell/mm.was.ear").mkdirs();
        assertTrue(platform.hasAdminPriviledges(null));
    }

    @Test
    void invalidateSessionInvalidatesTheSessionEverywhere() {
        List<Object> calls = new ArrayList<Object>();
        // The proxy records each call as the method name plus its first argument, for example
        // invalidateAlltrue.
        IBMSessionExt session = (IBMSessionExt) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IBMSessionExt.class },
                (proxy, method, args) -> calls.add(method.getName() + args[0]));
        Map<String, Object> attributes = new HashMap<String, Object>();
        // The session is found under the request attribute was.session.
        attributes.put("was.session", session);
        platform.invalidateSession(Host.request("http", "localhost", 9081, "bob", attributes), null);
        // Exactly one call is made: invalidateAll with true.
        assertEquals(List.of("invalidateAlltrue"), calls);
    }

    @Test
    void theAdminClientConnectsByRmiOnTheBootstrapPort() throws Exception {
        AdminClient client = WASAdminClient.getInstance().getAdminClient();
        assertEquals("RMI", client.getType());
        // The port here is 2810, while FallbackPortsTest shows 2809 refused when there is no
        // index.
        assertEquals("2810", client.getConnectorProperties().getProperty("port"));
        assertEquals("WebSphere:cell=sampleCell,node=sampleNode,server=server1", WASAdminService.getInstance().getTargetName(client));
        // On a single server the target names the cell, node and server, and isCluster is false.
        assertFalse(WASAdminService.getInstance().isCluster(client));
    }
}
