/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.framework;

/** A service that the platform registers by type (and name). */
public interface IPlatformService {
}
