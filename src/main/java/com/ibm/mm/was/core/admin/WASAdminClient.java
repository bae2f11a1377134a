/*
 * Keeps one shared AdminClient for the process and works out the ports it and callers need.
 * getAdminClient builds the client once, under the singleton's lock. It either asks the deployment
 * manager for its client or connects to this server on localhost. Connecting over RMI reads the
 * bootstrap port from serverindex.xml; connecting over SOAP looks up the connector port through
 * the configuration service, which itself needs an admin client. Found ports are cached: the RMI
 * port in a static field, the HTTP and HTTPS ports per instance. When a lookup fails, the matching
 * default port constant is used instead.
 */
package com.ibm.mm.was.core.admin;

import com.ibm.mm.framework.log.Log;
import com.ibm.mm.framework.log.LogMgr;
import com.ibm.mm.framework.util.StringUtil;
import com.ibm.mm.was.core.internal.utils.ServerIndexParser;
import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.configservice.ConfigServiceProxy;
import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.websphere.management.exception.ConnectorNotAvailableException;
import com.ibm.websphere.management.repository.ConfigRepository;
import com.ibm.websphere.management.repository.ConfigRepositoryFactory;
import com.ibm.websphere.management.repository.DocumentContentSource;

import java.util.Properties;

import javax.management.AttributeList;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The purpose for this class is to maintain a single AdminClient instance. This
 * class is a singleton.
 * 
 */
public class WASAdminClient {

    private static final String COPYRIGHT = "Licensed Materials - Property of IBM, , (C) 5724-U69 Copyright IBM Corp. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    private static final String CONNECTION_TYPE_RMI = "rmi"; //$NON-NLS-1$
    private static final String CONNECTION_TYPE_SOAP = "soap"; //$NON-NLS-1$

    private static final String DEFAULT_RMI_PORT = "2809";
    private static final String DEFAULT_SOAP_PORT = "8880";
    private static final String DEFAULT_HTTP_PORT = "9080";
    private static final String DEFAULT_HTTPS_PORT = "9443";

    private static final String ENV_CELL_NAME = "WAS_CELL";

    /**
     * Stays null until a client has been created; a null value makes the next getAdminClient call
     * try again from the start.
     */
    private AdminClient _adminClient = null;

    private static LogMgr logger = Log.get(WASAdminClient.class);

    /**
     * Static cache filled by getRMIPort. It holds either the port found or DEFAULT_RMI_PORT after
     * a failed lookup, so serverindex.xml is read at most once per class load.
     */
    private static String rmiPort;

    /**
     * Filled lazily by getHttpPort and getHttpsPort. A null result from the lookup leaves the
     * field null, so the next call looks it up again.
     */
    private String httpPort = null;
    private String httpsPort = null;

    private static WASAdminClient singleton = null;

    private WASAdminClient() {
        // do nothing
    }

    /**
     * Accesses the WASAdminClient singleton.
     * 
     * @return WASAdminClient The singleton.
     */
    public static synchronized WASAdminClient getInstance() {
        // Creation is guarded by the static synchronized method, so concurrent first callers still
        // share one instance.
        if (WASAdminClient.singleton == null) {
            WASAdminClient.singleton = new WASAdminClient();
        }
        return singleton;
    }

    /**
     * Returns a client's connection to an administrative server.
     * 
     * @return AdminClient client's connection to an administrative server.
     * @throws WASAdminException
     */
    public AdminClient getAdminClient() throws WASAdminException {
        // Passing false lets a managed process use the deployment manager client and makes an
        // unmanaged server connect over getConnectionType, which is RMI.
        return getAdminClient(false);
    }

    /**
     * Returns a client's connection to an administrative server.
     * 
     * @param adminSecurityEnabled
     *            true to override the default value of false
     * @return AdminClient client's connection to an administrative server.
     * @throws WASAdminException
     */
    public synchronized AdminClient getAdminClient(boolean adminSecurityEnabled) throws WASAdminException {
        if (logger.isTraceEntryExitEnabled())
            logger.traceEntry("getAdminClient", adminSecurityEnabled);
        // Everything below runs only on the first successful call; later calls return the stored
        // client, whatever flag they pass.
        if (null == _adminClient) {
            try {
                Properties props;
                String connectionType = null;
                AdminService adminService = WASAdminService.getInstance().getAdminService();
                // The deployment manager path is taken only for process type "ManagedProcess" when
                // admin security is not requested; a request with security always builds a local
                // SOAP client.
                if (!adminSecurityEnabled && "ManagedProcess".equals(adminService.getProcessType())) {
                    // Managed process without admin security requested: use the
                    // deployment manager's admin client.
                    try {
                        _adminClient = adminService.getDeploymentManagerAdminClient();
                    } catch (Exception e) {
                        // A connector that is not available is not an error here: _adminClient
                        // stays null, null is returned, and the next call retries. Any other
                        // exception is wrapped in WASAdminException.
                        if (e instanceof ConnectorNotAvailableException) {
                            System.out.println("getAdminClient(boolean): ConnectorNotAvailableException caught while invoking getDeploymentManagerAdminClient");
                            if (logger.isWarnEnabled()) {
                                logger.warn("getAdminClient(boolean)",
                                        "ConnectorNotAvailableException caught while invoking getDeploymentManagerAdminClient");
                                logger.warn("getAdminClient(boolean)", "returning null AdminClient");
                            }
                        } else {
                            if (logger.isErrorEnabled()) {
                                logger.error("getAdminClient(boolean)",
                                        "Exception caught invoking getDeploymentManagerAdminClient: " + e.getMessage());
                                e.printStackTrace();
                            }
                            throw new WASAdminException(e);
                        }
                    }
                } else {
                    // Otherwise connect to the admin connector of the local server.
                    props = new Properties();
                    // Both branches target localhost. Only the secured variant adds
                    // securityEnabled and forces SOAP, because getConnectionType would otherwise
                    // pick RMI.
                    if (!adminSecurityEnabled) {
                        props.put("host", "localhost");
                        connectionType = getConnectionType();
                    } else {
                        props.put("host", "localhost");
                        props.put("securityEnabled", "true");
                        connectionType = CONNECTION_TYPE_SOAP;
                    }

                    if (_adminClient == null) {
                        String portNo = null;
                        if (connectionType.equals(CONNECTION_TYPE_RMI)) {
                            portNo = getRMIPort();
                            props.put("type", "RMI");
                        } else {
                            portNo = getSoapPort(adminService.getNodeName(), adminService.getProcessName());
                            props.put("type", "SOAP");
                        }
                        props.put("port", portNo);
                        props.put("isInternal", "true");

                        _adminClient = AdminClientFactory.createAdminClient(props);
                    }
                }
                // Fills the httpPort cache once the client has been built. This is skipped when a
                // connector exception aborts creation.
                httpPort = getHttpPort();
            } catch (ConnectorException ce) {
                if (logger.isErrorEnabled()) {
                    logger.error("getAdminClient", ce.getMessage(), null);
                    ce.printStackTrace();
                }
                throw new WASAdminException(ce);
            }
        }
        if (logger.isTraceEntryExitEnabled()) {
            logger.traceExit("getAdminClient", String.valueOf(_adminClient));
            if (_adminClient != null) {
                logger.traceExit("getAdminClient", StringUtil.format("type=" + _adminClient.getType()));
            }
        }
        return _adminClient;
    }

    private static String getConnectionType() {
        // Always RMI, so the SOAP branch in getAdminClient is reached only through
        // adminSecurityEnabled.
        return CONNECTION_TYPE_RMI;
    }

    /**
     * Scans every attribute of the node and returns the first whose name matches without regard to
     * case, or null when none does.
     */
    private static Attr getAttributeIgnoreCase(Node node, String attributeName) {
        NamedNodeMap nodeMap = node.getAttributes();
        for (int i = 0; i < nodeMap.getLength(); i++) {
            Attr attr = (Attr) nodeMap.item(i);
            if (attr.getName().equalsIgnoreCase(attributeName)) {
                return attr;
            }
        }
        return null;
    }

    private static String getAttributeValueIgnoreCase(Node node, String attributeName) {
        // DOM elements, such as those found by getElementsByTagName, take this branch, and here
        // the name must match exactly in case.
        if (node instanceof Element) {
            return ((Element) node).getAttribute(attributeName);
        } else {
            Attr attribute = getAttributeIgnoreCase(node, attributeName);
            if (attribute != null) {
                attribute.getValue();
            }
            return null;
        }
    }

    private static String getRMIPort() {
        if (logger.isTraceEntryExitEnabled()) {
            logger.traceEntry("getRMIPort");
        }
        if (rmiPort != null) {
            if (logger.isTraceEntryExitEnabled()) {
                logger.traceExit("getRMIPort", rmiPort);
            }
            return rmiPort;
        }
        try {
            // use Config Service to read serverindex.xml
            StringBuffer location = new StringBuffer();
            // Builds the repository path of the node's server index. For example, cell c1 and node
            // n1 give cells/c1/nodes/n1/serverindex.xml.
            location.append("cells").append("/").append(WASAdminService.getInstance().getAdminService().getCellName()).append("/");
            location.append("nodes").append("/").append(WASAdminService.getInstance().getAdminService().getNodeName()).append("/");
            location.append("serverindex.xml");
            ConfigRepository configRepository = ConfigRepositoryFactory.getConfigRepository();

            DocumentContentSource source = configRepository.extract(location.toString());

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Turns off external general and parameter entities and entity-reference expansion
            // before the repository document is parsed.
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            Document doc = builder.parse(source.getSource());

            // Walks every specialEndpoints element and stops at the first one named
            // BOOTSTRAP_ADDRESS (any case) that has an endPoint child; the port attribute of that
            // child becomes the RMI port.
            NodeList specialEndpoints = doc.getElementsByTagName("specialEndpoints");
            for (int i = 0; i < specialEndpoints.getLength(); i++) {
                Node specialEndpoint = specialEndpoints.item(i);
                String endPointName = getAttributeValueIgnoreCase(specialEndpoint, "endPointName");
                if ("BOOTSTRAP_ADDRESS".equalsIgnoreCase(endPointName)) {
                    Node endPointNode = getFirstNodeChild(specialEndpoint, "endPoint");

                    if (null != endPointNode) {
                        rmiPort = getAttributeValueIgnoreCase(endPointNode, "port");
                        break;
                    }
                }
            }
            // No matching endpoint was found, so the default is cached instead; the file is then
            // not read again on later calls.
            if (null == rmiPort) {
                if (logger.isTraceDebugEnabled()) {
                    logger.traceDebug("getRMIPort", StringUtil.format("Unable to locate the RMI Port, using default one {0}", DEFAULT_RMI_PORT));
                }
                rmiPort = DEFAULT_RMI_PORT;
            } else {
                if (logger.isTraceDebugEnabled()) {
                    logger.traceDebug("getRMIPort", StringUtil.format("Found RMI Port in use {0}", rmiPort));
                }
            }
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("getRMIPort", e.getMessage(), null);
                e.printStackTrace();
            }
            rmiPort = DEFAULT_RMI_PORT;
        }
        if (logger.isTraceEntryExitEnabled()) {
            logger.traceExit("getRMIPort", rmiPort);
        }
        return rmiPort;
    }

    /**
     * Looks only at direct children, compares node names without regard to case, and returns the
     * first match or null.
     */
    private static Node getFirstNodeChild(Node node, String name) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node kid = children.item(i);
            if (null != kid.getNodeName() && kid.getNodeName().equalsIgnoreCase(name)) {
                return kid;
            }
        }

        return null;
    }

    /**
     * Get the port value for the SOAP_CONNECTOR_ADDRESS
     * 
     * @param serverName
     *            the name of the server like "server1"
     * @param nodeName
     *            the name of the node like "exampleNode"
     * @return the port number for SOAP_CONNECTOR_ADDRESS
     */
    private static String getSoapPort(String nodeName, String serverName) {

        if (logger.isTraceEntryExitEnabled()) {
            logger.traceEntry("getSoapPort", new Object[] { nodeName, serverName });
        }

        Integer portNo = null;
        // Returned unchanged whenever any step of the lookup below fails.
        String sPortNo = DEFAULT_SOAP_PORT; // if unable to find the port use
                                            // default.

        // Session used to identify a particular use of the Configuration
        // Service.
        Session session = null;
        ConfigService configService = null;
        // Resolves the containment path, for example Node=n1:Server=server1, to config ids, takes
        // the first SOAPConnector under the first id, and reads the port from its
        // SOAP_CONNECTOR_ADDRESS attribute list. An empty result array throws, and the catch
        // leaves portNo null.
        try {
            configService = new ConfigServiceProxy(getInstance().getAdminClient());
            session = new Session("", true);

            // resolve the "server1" name into an actual configId
            String[] configIds = configService.resolve(session, "Node=" + nodeName + ":Server=" + serverName);

            // getting config IDs of SOAP connectors which are children of this
            // server

            String[] connectorIds = configService.queryConfigObjects(session, configIds[0],
                    ConfigServiceHelper.createObjectName(null, "SOAPConnector"), null);

            AttributeList soapConnectorEndpointList = (AttributeList) configService.getAttribute(session, connectorIds[0], "SOAP_CONNECTOR_ADDRESS");
            portNo = (Integer) ConfigServiceHelper.getAttributeValue(soapConnectorEndpointList, "port");
        } catch (Throwable e) {
            e.printStackTrace(System.err);
        } finally {
            // when you are finished, also after a failure
            try {
                // The configuration session is discarded whether the lookup succeeded or failed;
                // errors while discarding are only printed.
                if (session != null)
                    configService.discard(session);
            } catch (Throwable e) {
                e.printStackTrace(System.err);
            }
        }
        try {
            // If portNo is still null, the exception raised here is swallowed and
            // DEFAULT_SOAP_PORT stays in sPortNo.
            sPortNo = Integer.toString(portNo.intValue());
        } catch (Exception e) {
            // keep the default port
        }
        if (logger.isTraceEntryExitEnabled()) {
            logger.traceExit("getSoapPort", sPortNo);
        }
        return sPortNo;
    }

    /**
     * Not synchronized; a race at worst runs the lookup twice and stores the same value.
     */
    public String getHttpPort() {
        if (httpPort == null) {
            httpPort = getPortForProtocol("http");
        }
        return httpPort;
    }

    public String getHttpsPort() {
        if (httpsPort == null) {
            httpsPort = getPortForProtocol("https");
        }
        return httpsPort;
    }

    private static String getPortForProtocol(String protocol) {
        if (logger.isTraceEntryExitEnabled())
            logger.traceEntry("getPortForProtocol", new Object[] { protocol });
        String vhost = null;
        // Maps http to the WC_defaulthost endpoint and https to WC_defaulthost_secure. Any other
        // protocol passes a null endpoint name to the parser.
        if (protocol.equals("http")) {
            vhost = "WC_defaulthost";
        } else if (protocol.equals("https")) {
            vhost = "WC_defaulthost_secure";
        }
        AdminService adminService = WASAdminService.getInstance().getAdminService();        
        String serverName = adminService.getProcessName();
		String nodeName = adminService.getNodeName();
        String cellName = adminService.getCellName();
        String actualPort = null;
		try {
			// Looks up the endpoint for this server's own cell, node and process name.
			actualPort = ServerIndexParser.getPort(cellName, nodeName, serverName, vhost);
		} catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("getPortForProtocol", e.getMessage(), null, e);
            }
            // Only http and https have default ports, so a failed lookup for any other protocol
            // returns null.
            if (protocol.equals("http")) {
            	actualPort = DEFAULT_HTTP_PORT;
            } else if (protocol.equals("https")) {
            	actualPort = DEFAULT_HTTPS_PORT;
            }
		}
        if (logger.isTraceEntryExitEnabled())
            logger.traceExit("getPortForProtocol", actualPort);
        return actualPort;
    }
}
