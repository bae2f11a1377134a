/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.framework.platform;

import com.ibm.mm.framework.Platform;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The platform of a plain web application server, used when no platform extension is valid. */
public class GenericWebAppServerPlatform extends Platform {
    public String getName() { return "Generic web application server"; }

    public boolean isWASBased() { return false; }

    public String getSpaceRootDir() { return System.getProperty("java.io.tmpdir"); }

    public String getHttpPort() { return "80"; }

    public String getHttpsPort() { return "443"; }

    public String getServerIdentifier(boolean useHash) { return "generic"; }

    public boolean isSecurityEnabled() { return false; }

    public String isAnonymousAccess(HttpServletRequest request) { return "false"; }

    public boolean hasAdminPriviledges(HttpServletRequest request) { return false; }

    public void invalidateSession(HttpServletRequest request, HttpServletResponse response) {
        if (request.getSession(false) != null) request.getSession(false).invalidate();
    }
}
