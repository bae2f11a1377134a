/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.ws.runtime.service;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import standin.ServerRuntime;

/** The server's variables, such as ${USER_INSTALL_ROOT} and ${APP_INSTALL_ROOT}. */
public class VariableMap {
    private final Map<String, String> variables = new HashMap<String, String>();

    public void refresh() {
        ServerRuntime rt = ServerRuntime.get();
        variables.put("USER_INSTALL_ROOT", rt.profile.getPath());
        variables.put("APP_INSTALL_ROOT", new File(rt.profile, "installedApps").getPath());
        variables.put("WAS_CELL_NAME", rt.cell);
        variables.put("WAS_NODE_NAME", rt.node);
        variables.put("WAS_SERVER_NAME", rt.server);
    }

    public String expand(String s) {
        for (Map.Entry<String, String> v : variables.entrySet()) {
            s = s.replace("${" + v.getKey() + "}", v.getValue());
        }
        return s;
    }
}
