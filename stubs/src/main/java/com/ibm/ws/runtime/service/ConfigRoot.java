/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.ws.runtime.service;

import com.ibm.ejs.models.base.resources.J2EEResourceProperty;
import com.ibm.ejs.models.base.resources.J2EEResourcePropertySet;
import com.ibm.ejs.models.base.resources.env.ResourceEnvironmentProvider;

import java.io.File;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.ServerRuntime;
import standin.Xml;

/** The configuration root: scope folders 0 server, 2 cluster, 3 node, 4 cell; 1 is none. */
public class ConfigRoot {
    private final ServerRuntime runtime;

    public ConfigRoot(ServerRuntime runtime) {
        this.runtime = runtime;
    }

    public Object getValue(int index) {
        return runtime.scope(index);
    }

    public Resource getResource(int index, String fileName) {
        return new Resource(new File(runtime.scope(index), fileName));
    }

    /** A configuration document, read each time its contents are asked for. */
    public static class Resource {
        private final File file;

        Resource(File file) {
            this.file = file;
        }

        /** The resource environment providers of a resources.xml file; empty when it is missing. */
        public EList<Object> getContents() {
            EList<Object> contents = new BasicEList<Object>();
            if (!file.exists()) return contents;
            try {
                NodeList all = Xml.parse(file).getElementsByTagName("*");
                for (int i = 0; i < all.getLength(); i++) {
                    Element provider = (Element) all.item(i);
                    if (!Xml.localName(provider).equals("ResourceEnvironmentProvider")) continue;
                    J2EEResourcePropertySet set = new J2EEResourcePropertySet();
                    for (Element props : Xml.children(provider, "propertySet")) {
                        for (Element p : Xml.children(props, "resourceProperties")) {
                            set.getResourceProperties().add(new J2EEResourceProperty(p.getAttribute("name"),
                                    p.hasAttribute("value") ? p.getAttribute("value") : null));
                        }
                    }
                    contents.add(new ResourceEnvironmentProvider(provider.getAttribute("name"), set));
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
            return contents;
        }
    }
}
