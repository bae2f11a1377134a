/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.management.configservice;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.exception.ConnectorException;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ObjectName;
import javax.management.QueryExp;

import standin.ServerRuntime;

/** Reads this server's configuration through an admin client. */
public class ConfigServiceProxy implements ConfigService {

    public ConfigServiceProxy(AdminClient client) throws ConnectorException {
        if (client == null) throw new ConnectorException("ADMG0001E: no admin client");
    }

    /** Resolves "Node=<node>:Server=<server>" to the server's config id, when it is this server. */
    public String[] resolve(Session session, String containmentPath) {
        ServerRuntime rt = ServerRuntime.get();
        String wanted = "Node=" + rt.node + ":Server=" + rt.server;
        return wanted.equals(containmentPath)
                ? new String[] { "cells/" + rt.cell + "/nodes/" + rt.node + "/servers/" + rt.server + "|server.xml#Server" }
                : new String[0];
    }

    public String[] queryConfigObjects(Session session, String scope, ObjectName pattern, QueryExp query) {
        return new String[] { scope + "#" + pattern.getKeyProperty(ConfigServiceHelper.TYPE_KEY) };
    }

    /** The address of a connector endpoint, as host and (Integer) port; null when it is unknown. */
    public Object getAttribute(Session session, String configId, String attributeName) {
        int port = ServerRuntime.get().endpointPort(attributeName);
        if (port < 0) return null;
        AttributeList address = new AttributeList();
        address.add(new Attribute("host", "localhost"));
        address.add(new Attribute("port", Integer.valueOf(port)));
        return address;
    }

    public void discard(Session session) {
    }
}
