/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.management.configservice;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public final class ConfigServiceHelper {
    static final String TYPE_KEY = "_Websphere_Config_Data_Type";

    private ConfigServiceHelper() {
    }

    public static ObjectName createObjectName(String configId, String type) {
        try {
            return new ObjectName("WebSphere:" + TYPE_KEY + "=" + type);
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Object getAttributeValue(AttributeList list, String name) {
        for (Object a : list) {
            if (((Attribute) a).getName().equals(name)) return ((Attribute) a).getValue();
        }
        return null;
    }
}
