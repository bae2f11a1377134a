/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.security.cred;

import com.ibm.websphere.security.auth.CredentialDestroyedException;

import javax.security.auth.login.CredentialExpiredException;

/** A user's credential, a public credential of its subject. */
public interface WSCredential {
    String getUniqueSecurityName() throws CredentialDestroyedException, CredentialExpiredException;
}
