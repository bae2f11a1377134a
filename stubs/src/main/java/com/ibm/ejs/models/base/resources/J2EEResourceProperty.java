/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.ejs.models.base.resources;

/** One custom property of a resource provider. */
public class J2EEResourceProperty {
    private final String name;
    private final String value;

    public J2EEResourceProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }

    public String getValue() { return value; }
}
