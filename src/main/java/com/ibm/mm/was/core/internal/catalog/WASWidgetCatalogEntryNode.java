/*
 * A widget catalog entry filled by setters: it stores URLs as given, a metadata map and per-locale
 * short descriptions, and the URL getters pass each stored value through makeUrl so relative paths
 * are resolved against the context root of the web module handed to the constructor. Titles,
 * descriptions and the ID come from WASWidgetAbstractNode. getRawDefinitionURL is the one URL
 * getter that returns a stored value untouched.
 */
package com.ibm.mm.was.core.internal.catalog;

import com.ibm.mashups.MetaData;
import com.ibm.mashups.catalog.CatalogEntryNode;
import com.ibm.mashups.exceptions.CannotModifyPropertyException;
import com.ibm.mm.framework.log.Log;
import com.ibm.mm.framework.log.LogMgr;
import com.ibm.mm.was.core.admin.WarModuleInfo;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// Class: WASWidgetCatalogEntryNode
public class WASWidgetCatalogEntryNode extends WASWidgetAbstractNode implements CatalogEntryNode
{
    private static final String COPYRIGHT =
            "Licensed Materials - Property of IBM, , " +
            "(C) 5724-U69 Copyright IBM Corp. 2008, 2010 " +
            "- All Rights reserved. US Government Users Restricted Rights " +
            "- Use, duplication or disclosure restricted by GSA ADP Schedule " +
            "Contract with IBM Corp.";

    private static LogMgr logger = Log.get(WASWidgetCatalogCategoryNode.class);

    /* URL for the Widget Definition File */
    private String definitionURL = null;
    /* URL for the Icon */
    private String iconURL = null;
    /* URL for the Preview */
    private String previewURL = null;
    /* URL for the Content */
    private String contentURL = null;
    /* URL for the Preview Thumbnail */
    private String previewTnURL = null;
    /* URL for the Help Document */
    private String helpURL = null;
    /* MetaData field */
    private final HashMap<String, String> metadata = new HashMap<String, String>();
    /* The web application module information */
    private final WarModuleInfo warModuleInfo;

    private Map<Locale, String> shortDescriptions = new HashMap<Locale, String>();

    // Pre-def. Constructor
    public WASWidgetCatalogEntryNode(final WarModuleInfo warModuleInfo) {
        this.warModuleInfo = warModuleInfo;
    }

    @Override
    public String getContentURL() 
    {
        return makeUrl(this.contentURL);
    }

    public void setContent(final String contentURL) 
    {
        this.contentURL = contentURL;
    }

    private String makeUrl(final String url) {
        if (url == null)
            return null;
        final String normalizedUrl = url.trim();
        if (!isAbsoluteUrl(normalizedUrl)) {
            if (normalizedUrl.startsWith("/"))
                return normalizedUrl;
            final String definition = "/" + normalizedUrl;
            return this.warModuleInfo.getContextRoot() + definition;
        } else {
            return normalizedUrl;
        }
    }

    /**
     * Only the presence of "://" anywhere in the string is checked; no scheme is parsed.
     */
    private boolean isAbsoluteUrl(final String normalizedUrl) {
        if (normalizedUrl.indexOf("://") != -1) {
            return true;
        }
        return false;
    }

    @Override
    public String getDefinitionURL() 
    {
        return makeUrl(this.definitionURL);
    }

    /**
     * Returns the definition URL exactly as set, without the trimming and context-root prefixing
     * that getDefinitionURL applies.
     */
    public String getRawDefinitionURL() 
    {
        return this.definitionURL;
    }

    public void setDefinition(final String definitionURL) 
    {
        this.definitionURL = definitionURL;
    }

    @Override
    public String getIconURL() 
    {
        return makeUrl(this.iconURL);
    }

    public void setIcon(final String iconURL) 
    {
        this.iconURL = iconURL;
    }

    @Override
    public String getPreviewURL() 
    {
        return makeUrl(this.previewURL);
    }

    public void setPreview(final String previewURL) 
    {
        this.previewURL = previewURL;
    }

    public Date getCreated() 
    {
        return null;
    }

    public Date getLastModified() 
    {
        return null;
    }

    /**
     * Always yields the two-character string "[]", since nothing is appended between the brackets.
     */
    public String getWidgetParam() 
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("[");

        sb.append("]");
        return sb.toString();
    }

    @Override
    public MetaData getMetaData() {
        // A new view on each call, backed by the live metadata map: values added later through
        // addMetadata are visible, and getNames returns the map's key set itself.
        return new MetaData() {
            @Override
            public String getValue(final String id) {
                // A null key yields null here instead of being looked up in the map.
                if (id == null)
                    return null;
                return WASWidgetCatalogEntryNode.this.metadata.get(id);
            }

            public Collection<String> getNames() {
                return WASWidgetCatalogEntryNode.this.metadata.keySet();
            }

        };
    }

    public void addMetadata(final String key, final String value) {
        this.metadata.put(key, value);
    }

    @Override
    public String getPreviewTnURL() 
    {
        return makeUrl(this.previewTnURL);
    }

    public void setPreviewTn(final String previewTnURL) 
    {
        this.previewTnURL = previewTnURL;
    }

    @Override
    public String getHelpURL() 
    {
        return makeUrl(this.helpURL);
    }

    public void setHelpURL(final String helpURL) 
    {
        this.helpURL = helpURL;
    }

    public boolean getReadOnly() 
    {
        return false;
    }

    public Map<Locale, String> getShortDescriptions() {

        // Returns a copy, so changes made by callers do not reach this node and later changes to
        // the node do not show in copies handed out earlier.
        return new HashMap<Locale, String>(shortDescriptions);
    }

    public void setShortDescription(Locale aLocale, String aShortDescription) throws CannotModifyPropertyException {
        shortDescriptions.put(aLocale, aShortDescription);

    }

    public void removeShortDescription(Locale aLocale) {
        if (shortDescriptions.containsKey(aLocale))
            shortDescriptions.remove(aLocale);
    }

    public void removeAllShortDescriptions() {
        shortDescriptions = new HashMap<Locale, String>();
    }

    /**
     * No fallback to another locale, unlike getTitle and getDescription in the base class; a
     * locale without an entry gives null.
     */
    public String getShortDescription (Locale aLocale) {
        return shortDescriptions.get(aLocale);
    }
}
