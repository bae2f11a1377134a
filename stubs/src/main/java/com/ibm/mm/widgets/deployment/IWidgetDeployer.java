/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.widgets.deployment;

import com.ibm.content.operations.registry.api.Context;

import java.io.File;
import java.util.HashMap;

/** A deployer extension: deploys a widget archive (or, without one, answers for a component). */
public interface IWidgetDeployer {
    void deployWidget(Context context, HashMap<String, String> parameters, DeploymentResult result, File contentsFile)
            throws DeployException;
}
