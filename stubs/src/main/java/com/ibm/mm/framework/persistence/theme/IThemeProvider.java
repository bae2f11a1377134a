/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.framework.persistence.theme;

import com.ibm.mashups.ObjectID;

import java.util.Collection;
import java.util.List;

/** A theme provider extension. */
public interface IThemeProvider {
    boolean hasTheme(String themeId);

    Collection<? extends Theme> getAllThemes();

    Skin findSkinForTheme(ObjectID themeId, ObjectID skinId);

    List<Skin> findSkinsForTheme(ObjectID themeId);

    int getSkinCount(ObjectID themeId);
}
