/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.ejs.models.base.resources.env;

import com.ibm.ejs.models.base.resources.J2EEResourcePropertySet;

/** A resource environment provider of a resources.xml file. */
public class ResourceEnvironmentProvider {
    private final String name;
    private final J2EEResourcePropertySet propertySet;

    public ResourceEnvironmentProvider(String name, J2EEResourcePropertySet propertySet) {
        this.name = name;
        this.propertySet = propertySet;
    }

    public String getName() { return name; }

    public J2EEResourcePropertySet getPropertySet() { return propertySet; }
}
