/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.management;

import com.ibm.websphere.management.exception.ConnectorException;

import java.util.Properties;

import standin.ServerRuntime;

/** Connects to the server's connector of the given type; a port it does not listen on is refused. */
public final class AdminClientFactory {
    private AdminClientFactory() {
    }

    public static AdminClient createAdminClient(Properties props) throws ConnectorException {
        ServerRuntime rt = ServerRuntime.get();
        String type = props.getProperty("type");
        String endpoint = "RMI".equals(type) ? "BOOTSTRAP_ADDRESS" : "SOAP".equals(type) ? "SOAP_CONNECTOR_ADDRESS" : null;
        if (endpoint == null) throw new ConnectorException("ADMC0053E: unknown connector type " + type);
        int port = rt.endpointPort(endpoint);
        if (!String.valueOf(port).equals(props.getProperty("port"))) {
            throw new ConnectorException("ADMC0016E: The system cannot create a " + type + " connector to connect to host "
                    + props.getProperty("host") + " at port " + props.getProperty("port") + ": connection refused.");
        }
        return rt.client(props);
    }
}
