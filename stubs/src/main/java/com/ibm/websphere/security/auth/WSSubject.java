/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.security.auth;

import com.ibm.websphere.security.WSSecurityException;

import javax.security.auth.Subject;

/** The run-as and caller subjects of the current thread; the host sets them for a request's user. */
public final class WSSubject {
    private static final ThreadLocal<Subject> RUN_AS = new ThreadLocal<Subject>();
    private static final ThreadLocal<Subject> CALLER = new ThreadLocal<Subject>();

    private WSSubject() {
    }

    public static Subject getRunAsSubject() throws WSSecurityException {
        return RUN_AS.get();
    }

    public static Subject getCallerSubject() throws WSSecurityException {
        return CALLER.get();
    }

    public static void setCallerSubject(Subject subject) {
        CALLER.set(subject);
    }
}
