/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.widgets.deployment;

/** Constants of widget deployment. */
public interface DeployConstants {
}
