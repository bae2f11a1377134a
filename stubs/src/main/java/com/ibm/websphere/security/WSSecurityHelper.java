/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.security;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.ServerRuntime;
import standin.Xml;

/** Server security, as the cell's security.xml sets it. */
public final class WSSecurityHelper {
    private WSSecurityHelper() {
    }

    public static boolean isServerSecurityEnabled() {
        File file = new File(ServerRuntime.get().cellDir(), "security.xml");
        try {
            return file.exists() && "true".equals(Xml.parse(file).getDocumentElement().getAttribute("enabled"));
        } catch (Exception e) {
            return false;
        }
    }

    /** The first value of an attribute anywhere in security.xml, such as primaryAdminId; or null. */
    public static String securityAttribute(String name) throws Exception {
        NodeList all = Xml.parse(new File(ServerRuntime.get().cellDir(), "security.xml")).getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (e.hasAttribute(name)) return e.getAttribute(name);
        }
        return null;
    }
}
