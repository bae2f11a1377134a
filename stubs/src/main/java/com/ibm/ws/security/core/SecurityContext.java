/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.ws.security.core;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/** Runs work under the server's system identity. */
public final class SecurityContext {
    private static final ThreadLocal<Boolean> SYSTEM = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private SecurityContext() {
    }

    public static Object runAsSystem(PrivilegedExceptionAction action) throws PrivilegedActionException {
        boolean was = SYSTEM.get();
        SYSTEM.set(Boolean.TRUE);
        try {
            return action.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new PrivilegedActionException(e);
        } finally {
            SYSTEM.set(was);
        }
    }

    public static boolean isSystem() {
        return SYSTEM.get();
    }
}
