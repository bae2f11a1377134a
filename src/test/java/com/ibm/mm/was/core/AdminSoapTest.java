package com.ibm.mm.was.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.mm.was.core.admin.WASAdminClient;
import com.ibm.websphere.management.AdminClient;

import org.junit.jupiter.api.Test;

/** J4: a first client asked for with admin security connects by SOAP on the SOAP connector's port. */
class AdminSoapTest {

    @Test
    void aSecuredClientConnectsBySoap() throws Exception {
        TestServer.start(TestServer.profile());
        AdminClient client = WASAdminClient.getInstance().getAdminClient(true);
        assertEquals("SOAP", client.getType());
        assertEquals("8881", client.getConnectorProperties().getProperty("port"));
        assertEquals("true", client.getConnectorProperties().getProperty("securityEnabled"));
    }
}
