/*
 * Looks up the port of one named special endpoint of one named server in a node's serverindex.xml,
 * read with a StAX streaming reader. getPort builds the file path through getServerIndexXmlPath,
 * then walks the start elements with two forward-only flags (server found, endpoint found), using
 * getAttribute to read attribute values by local name. The port comes back as the raw attribute
 * string, or null when the file holds no match. Both the stream and the reader are closed before
 * the result is returned.
 */
package com.ibm.mm.was.core.internal.utils;

import com.ibm.mm.was.core.WASPlatform;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

public class ServerIndexParser {
    private static final String LOG_CLASS = ServerIndexParser.class.getName();
    /**
     * Entry, exit and per-element trace records are written only when FINER is enabled for this
     * class's logger; each method checks this once and reuses the flag.
     */
    private static final Level LOG_LEVEL = Level.FINER;
    private static final Logger LOGGER = Logger.getLogger(LOG_CLASS);

    private static final String ELEMENT_SERVER_ENTRIES = "serverEntries"; //$NON-NLS-1$
    private static final String ATTR_SERVER_NAME = "serverName"; //$NON-NLS-1$
    private static final String ELEMENT_SPECIAL_ENDPOINTS = "specialEndpoints"; //$NON-NLS-1$
    private static final String ATTR_ENDPOINT_NAME = "endPointName"; //$NON-NLS-1$
    private static final String ELEMENT_ENDPOINT = "endPoint"; //$NON-NLS-1$
    private static final String ATTR_PORT = "port"; //$NON-NLS-1$

    private static final String FILE_PATH_SEP = File.separator;

    /**
     * Scans the current element's attributes in order and returns the value of the first one whose
     * local name equals attrName, or null if there is none. The reader must be positioned on a
     * START_ELEMENT, as it is at every call in getPort.
     */
    private static String getAttribute(XMLStreamReader reader, String attrName) {
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable) LOGGER.entering(LOG_CLASS, "getAttribute(XMLStreamReader reader, String name)", new Object[] { reader, attrName }); //$NON-NLS-1$
        String value = null;
        int count = reader.getAttributeCount();
        for (int i = 0; i < count; ++i) {
            String name = reader.getAttributeLocalName(i);
            if (attrName.equals(name)) {
                value = reader.getAttributeValue(i);
                break;
            }
        }
        if (isLoggable) LOGGER.exiting(LOG_CLASS, "getAttribute(XMLStreamReader reader, String name)", new Object[] { value }); //$NON-NLS-1$
        return value;
    }

    /**
     * Example with "/" as separator: root "/opt/ws", cell "c1" and node "n1" give
     * "/opt/ws/config/cells/c1/nodes/n1/serverindex.xml".
     */
    private static String getServerIndexXmlPath(String cellName, String nodeName) {
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable) LOGGER.entering(LOG_CLASS, "getServerIndexXmlPath(String cell, String node)", new Object[] { cellName, nodeName }); //$NON-NLS-1$
        String rootDir = WASPlatform.getInstance().getSpaceRootDir();
        StringBuilder path = new StringBuilder(256);
        path.append(rootDir);
        // Adds a separator only when the root lacks one, so a root of "/opt/ws/" does not produce
        // "//config".
        if (!rootDir.endsWith(FILE_PATH_SEP)) {
            path.append(FILE_PATH_SEP);
        }
        path.append("config").append(FILE_PATH_SEP) //$NON-NLS-1$
                .append("cells").append(FILE_PATH_SEP); //$NON-NLS-1$
        path.append(cellName).append(FILE_PATH_SEP) //$NON-NLS-1$
                .append("nodes").append(FILE_PATH_SEP); //$NON-NLS-1$
        path.append(nodeName).append(FILE_PATH_SEP); //$NON-NLS-1$
        path.append("serverindex.xml"); //$NON-NLS-1$
        String pathStr = path.toString();
        if (isLoggable) LOGGER.exiting(LOG_CLASS, "getServerIndexXmlPath(String cell, String node)", pathStr); //$NON-NLS-1$
        return pathStr;
    }

    @SuppressWarnings("nls")
    public static String getPort(String cell, String node, String server, String specialEndpoint)
            throws IOException, XMLStreamException {
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable) LOGGER.entering(LOG_CLASS,
                "getPort(String cell, String node, String server, String endpoint)", new Object[] { cell, node, server, specialEndpoint }); //$NON-NLS-1$
        String port = null;
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // With namespace awareness off, getLocalName returns the plain element names that the
        // constants below are compared against. Turning off external entities keeps the parser
        // from resolving entities that point outside the file.
        factory.setProperty("javax.xml.stream.isNamespaceAware", false); //$NON-NLS-1$
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        String path = getServerIndexXmlPath(cell, node);
        XMLStreamReader reader = null;
        // The stream is opened before the try, so a missing file raises FileNotFoundException to
        // the caller with nothing yet open.
        FileInputStream in = new FileInputStream(path);
        try {
            reader = factory.createXMLStreamReader(in);
            boolean inServer = false;
            boolean inEndpoint = false;
            while (reader.hasNext()) {
                int eventType = reader.next();
                // The search ends with the requested server's entry; a later server's endpoint is
                // never taken.
                if (inServer && XMLEvent.END_ELEMENT == eventType && reader.getLocalName().equals(ELEMENT_SERVER_ENTRIES)) break;
                // Only start elements change the search state; text, comments and other end tags
                // are skipped here.
                if (XMLEvent.START_ELEMENT != eventType) continue;
                String element = reader.getLocalName();
                if (isLoggable) LOGGER.logp(LOG_LEVEL, LOG_CLASS, "getPort(String cell, String node, String server, String endpoint)", "Looking at element {0}, foundServer {1}, foundEndpoint {2}", new Object[] { element, inServer, inEndpoint });
                // The state only moves forward. An endPoint is read only after the matching
                // specialEndpoints, and the first such endPoint ends the search.
                if (!inServer && element.equals(ELEMENT_SERVER_ENTRIES)) {
                    String serverName = getAttribute(reader, ATTR_SERVER_NAME);
                    if (isLoggable) LOGGER.logp(LOG_LEVEL, LOG_CLASS, "getPort(String cell, String node, String server, String endpoint)", "Looking at server {0}, we want server {1}", new Object[] { serverName, server });
                    // Server and endpoint names are compared exactly, with case significant.
                    if (serverName.equals(server)) inServer = true;
                } else if (inServer && !inEndpoint && element.equals(ELEMENT_SPECIAL_ENDPOINTS)) {
                    String name = getAttribute(reader, ATTR_ENDPOINT_NAME);
                    if (isLoggable) LOGGER.logp(LOG_LEVEL, LOG_CLASS, "getPort(String cell, String node, String server, String endpoint)", "Looking at endpoint {0}, we want endpoint {1}", new Object[] { name, specialEndpoint });
                    if (name.equals(specialEndpoint)) inEndpoint = true;
                } else if (inServer && inEndpoint && element.equals(ELEMENT_ENDPOINT)) {
                    // The value is not parsed or checked as a number, and it is null if the
                    // matched endPoint has no port attribute.
                    port = getAttribute(reader, ATTR_PORT);
                    if (isLoggable) LOGGER.logp(LOG_LEVEL, LOG_CLASS, "getPort(String cell, String node, String server, String endpoint)", "Got port {0}", port);
                    break;
                } else {
                    continue;
                }
            }
        } finally {
            // Closed on every path, also when parsing fails.
            if (reader != null) reader.close();
            in.close();
        }
        if (isLoggable) LOGGER.exiting(LOG_CLASS, "getPort(String cell, String node, String server, String endpoint)", port); //$NON-NLS-1$
        // Null unless the matching server, the matching specialEndpoints and a following endPoint
        // were all reached.
        return port;
    }
}
