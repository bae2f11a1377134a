/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.server.persistence.theme.xml;

import java.io.InputStream;

public class ThemeMetaDataParser {
    private final ThemeMetaData data;

    public ThemeMetaDataParser(ThemeMetaData data) {
        this.data = data;
    }

    public void parse(InputStream in) throws Exception {
        data.read(in);
    }

    public ThemeMetaData getThemeMetaData() {
        return data;
    }
}
