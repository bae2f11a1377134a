/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.framework.services;

import com.ibm.mm.framework.IPlatformService;

public interface IConfigService extends IPlatformService {
    String getString(String name);

    String getString(String name, String defaultValue);

    String[] getStrings(String name);
}
