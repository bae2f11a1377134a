/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.wsspi.servlet.session;

import javax.servlet.http.HttpSession;

public interface IBMSessionExt extends HttpSession {
    /** Invalidates the session on every server it lives on. */
    void invalidateAll(boolean remote);
}
