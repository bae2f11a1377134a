/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.server.persistence.theme.xml;

import java.io.InputStream;

public class SkinMetaDataParser {
    private final SkinMetaData data;

    public SkinMetaDataParser(SkinMetaData data) {
        this.data = data;
    }

    public void parseStream(InputStream in) throws Exception {
        data.read(in);
    }

    public SkinMetaData getSkinMetaData() {
        return data;
    }
}
