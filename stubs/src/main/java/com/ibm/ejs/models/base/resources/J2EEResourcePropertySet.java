/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.ejs.models.base.resources;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/** The custom properties of a resource provider, in file order. */
public class J2EEResourcePropertySet {
    private final EList<J2EEResourceProperty> properties = new BasicEList<J2EEResourceProperty>();

    public EList<J2EEResourceProperty> getResourceProperties() {
        return properties;
    }
}
