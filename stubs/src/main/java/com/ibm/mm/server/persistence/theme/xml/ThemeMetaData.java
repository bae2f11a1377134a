/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.server.persistence.theme.xml;

import com.ibm.mm.framework.persistence.theme.Theme;

import java.io.InputStream;

import org.w3c.dom.Element;

/** The metadata.xml of a theme: as a skin's, with default-skin and developer-mode attributes. */
public class ThemeMetaData extends SkinMetaData {
    private String defaultSkin;
    private boolean developerMode;

    @Override
    Element read(InputStream in) throws Exception {
        Element root = super.read(in);
        defaultSkin = root.hasAttribute("default-skin") ? root.getAttribute("default-skin") : null;
        developerMode = Boolean.parseBoolean(root.getAttribute("developer-mode"));
        return root;
    }

    public String getDefaultSkin() {
        return defaultSkin;
    }

    public boolean isDeveloperMode() {
        return developerMode;
    }

    /** Gives the theme the titles, descriptions and metadata of the file. */
    public void setThemeMetaData(Theme theme) {
        apply(theme::setTitle, theme::setDescription, theme::setMetaData);
    }
}
