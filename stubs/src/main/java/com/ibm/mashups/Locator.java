/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mashups;

public interface Locator {
    Object findByID(ObjectID id);

    Object findByUniqueName(String uniqueName);
}
