package com.ibm.mm.was.core.registry;

import com.ibm.content.operations.registry.api.Context;
import com.ibm.mashups.MetaData;
import com.ibm.mashups.catalog.CatalogEntryNode;
import com.ibm.mashups.exceptions.CannotModifyPropertyException;
import com.ibm.mashups.widget.ModifiableWidgetDefinitionNode;
import com.ibm.mashups.widget.WidgetDefinitionNode;
import com.ibm.mashups.widget.WidgetType;
import com.ibm.mashups.widget.WidgetURLReferenceOptions;
import com.ibm.mashups.widget.itemset.ModifiableItemSet;
import com.ibm.mashups.widget.parser.WidgetDefinitionNodeParser;
import com.ibm.mm.framework.rest.next.registry.UrlWidgetProcessor;
import com.ibm.mm.framework.util.StringUtil;
import com.ibm.mm.was.core.admin.WarAppInfo;
import com.ibm.mm.was.core.admin.WarModuleInfo;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the contents of a war file or pre-expanded war file to deploy all of the widgets within.
 */
public class WarWidgetProcessor extends UrlWidgetProcessor {

    protected static final String COPYRIGHT = "Licensed Materials - Property of Acme, , "
        + "(C) 5724-U69 Copyright Acme Inc. 2008, 2010 - All Rights reserved. US Government "
        + "Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule "
        + "Contract with Acme Inc.";

    private static final String LOG_CLASS = WarWidgetProcessor.class.getName();

    private static final Level LOG_LEVEL = Level.FINER;

    private static final Logger LOGGER = Logger.getLogger(LOG_CLASS);

    /**
     * Application information for a war file.
     */
    private WarAppInfo warAppInfo = null;

    /**
     * Creates a war widget processor that will get the widget definitions for all of the widget
     * contained within the specified application information.
     */
    public WarWidgetProcessor(WarAppInfo warAppInfo) {
        this(warAppInfo, null);
    }

    /**
     * Creates a war widget processor that will get the widget definitions for all of the widget
     * contained within the specified application information, using the specified context for certain
     * processing.
     */
    public WarWidgetProcessor(WarAppInfo warAppInfo, Context context) {
        super(context);
        this.warAppInfo = warAppInfo;
    }

    /**
     * Collects the widget definitions of all widgets in the modules of the war application.
     */
    protected Collection<WidgetDefinitionNode> getAllWidgets() {
        final String helper = "getAllWidgets()";
        final boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable) {
            LOGGER.entering(LOG_CLASS, helper, new Object[0]);
        }

        // A HashSet, so nodes that are equal collapse into one and the result has no defined
        // order.
        Collection<WidgetDefinitionNode> widgets = new HashSet<WidgetDefinitionNode>();
        // warAppInfo must be non-null by now. Every module's catalog entries are resolved against
        // that module's own install location and context root.
        for (Iterator<WarModuleInfo> modules = warAppInfo.getModules().iterator(); modules.hasNext();) {
            WarModuleInfo warModuleInfo = modules.next();
            String fileRoot = warModuleInfo.getInstallLocation();
            String contextRoot = warModuleInfo.getContextRoot();

            for (Iterator<? extends CatalogEntryNode> catalogEntries = warModuleInfo.getAllWidgets().iterator(); catalogEntries
                .hasNext();) {
                CatalogEntryNode catalogEntry = catalogEntries.next();
                String definitionURL = catalogEntry.getDefinitionURL();

                if (isLoggable) {
                    LOGGER.log(LOG_LEVEL, "Processing {0} for contextRoot {1}", new Object[] { definitionURL, contextRoot });
                }

                // Entries with a null or empty definition URL are skipped entirely and contribute
                // nothing.
                if (StringUtil.isNotEmpty(definitionURL)) {
                    File file = null;
                    // URLs not ending in ".xml" are fetched first. Only if that fetch returns null
                    // do they fall through to the local-file resolution below.
                    if (!definitionURL.endsWith(".xml")) {
                        // Processing for OSGadgets and restURLs
                        if (addFetchedWidget(widgets, definitionURL, catalogEntry)) {
                            // Skips the file path so a fetched node is added only once.
                            continue;
                        }
                    }

                    // Example: contextRoot "/app" and URL "/app/widgets/w.xml" give the file
                    // "widgets/w.xml" under the install location.
                    if (definitionURL.startsWith(contextRoot)) {
                        // URL is the default get URL.  Trim off the context root and prepend the install location to create a file path
                        file = new File(fileRoot, definitionURL.substring(contextRoot.length()));
                    }
                    else if (definitionURL.startsWith("endpoint:")) {
                        // Resolve the endpoint.  If the resolved URL is not an http URL, then trim off the
                        // endpoint prefix and prefix with the install location.  Remote definitions are not supported.

                        String absUrl = resolveEndPoint(definitionURL);
                        // Any resolved URL starting with "http", including https, counts as remote
                        // and leaves file null, so the entry is skipped below.
                        if (!absUrl.startsWith("http")) {
                            // definitionURL is reassigned here, so any later fetch in this
                            // iteration uses the stripped relative path, not the endpoint form.
                            definitionURL = removeEndpoint(definitionURL);
                            file = new File(fileRoot, definitionURL);
                        }
                        else {
                            if (isLoggable) {
                                LOGGER.logp(LOG_LEVEL, LOG_CLASS, "getAllWidgets()", "Remote deployment is not supported with war file deployment.");
                            }
                        }
                    }
                    else if (!definitionURL.startsWith("/")) {
                        // prepend install location to the url since it looks relative
                        file = new File(fileRoot, definitionURL);
                    }

                    // A null file means no local path was resolved: a remote endpoint, or an
                    // absolute URL outside the context root.
                    if (file == null) {
                        if (isLoggable) {
                            LOGGER.log(LOG_LEVEL, "Not a local definition file ({0}), skipping", definitionURL);
                        }
                        continue;
                    }

                    WidgetDefinitionNodeParser parser = new WidgetDefinitionNodeParser(catalogEntry);

                    try {
                        if (file.exists()) {
                            // the file is closed again, also when parsing fails
                            try (FileInputStream in = new FileInputStream(file)) {
                                WidgetDefinitionNode node = parser.parseWidgetFile(in);
                                // A node is added only when the parser reports neither an error nor a
                                // fatal error; otherwise the entry is dropped without a warning.
                                if (!parser.hasErrorOccured() && !parser.hasFatalErrorOccured() && node != null) {
                                    widgets.add(node);
                                }
                            }
                        }
                        else {  // Fall back to fetching the definition when there is no local file.
                            addFetchedWidget(widgets, definitionURL, catalogEntry);
                        }
                    }
                    catch (Throwable t) {
                        // In case of an internal error, such
                        // like XML parser exceptions, we do
                        // not die.
                        addFetchedWidget(widgets, definitionURL, catalogEntry);
                        // The catch covers Throwable, so one bad definition does not stop the
                        // remaining entries and modules.
                        t.printStackTrace();
                        LOGGER.log(Level.WARNING, "Error parsing: " + definitionURL, t);
                    }
                }
            }
        }

        if (isLoggable) {
            LOGGER.exiting(LOG_CLASS, helper, widgets);
        }
        return widgets;
    }

    /**
     * Fetches the definition at the URL and, when there is one, updates its description, title and
     * URLs in the idescriptor from the catalog entry and adds it to the widgets.
     *
     * @return whether a node was added
     */
    private boolean addFetchedWidget(Collection<WidgetDefinitionNode> widgets, String definitionURL, CatalogEntryNode catalogEntry) {
        WidgetDefinitionNode node = fetchWidgetDefinition(definitionURL, context);
        if (node == null) {
            return false;
        }
        updateFromCatalog((ModifiableWidgetDefinitionNode) node, catalogEntry);
        widgets.add(node);
        return true;
    }

    /*
     * Parses the definition of each catalog entry, fetched relative to the given root name,
     * and adds the valid definitions to the nodes.
     */
    protected void processCatalogEntries(Collection<WidgetDefinitionNode> nodes, Collection<? extends CatalogEntryNode> catalogEntries, String rootName) {

        // Content comes from fetchWidgetContent relative to rootName, with no local-file
        // resolution. A failing entry is logged and the rest continue.
        for (Iterator<? extends CatalogEntryNode> entries = catalogEntries.iterator(); entries.hasNext();) {
            CatalogEntryNode catalogEntry = entries.next();

            String definitionURL = catalogEntry.getDefinitionURL();

            if (StringUtil.isNotEmpty(definitionURL)) {
                WidgetDefinitionNodeParser parser = new WidgetDefinitionNodeParser(catalogEntry);

                try {
                    WidgetDefinitionNode node = parser.parseWidgetFile(fetchWidgetContent(definitionURL, rootName));
                    if (!parser.hasErrorOccured() && !parser.hasFatalErrorOccured() && node != null) {
                        nodes.add(node);
                    }
                }
                catch (Throwable t) {
                    // In case of an internal error, such
                    // like XML parser exceptions, we do
                    // not die.
                    t.printStackTrace();
                    LOGGER.log(Level.WARNING, "Error parsing: " + definitionURL, t);
                }
            }
        }
    }

    /**
     * Trims the 'endpoint://' prefix from the definition URL.  The assumption is that the definition
     * url is a relative URL within the application.
     *
     * @param definitionUrl The definition URL, which is assumed to be in the 'endpoint:' format.
     *
     * @return The definition URL without the 'endpoint://example/' prefix.
     */
    private static String removeEndpoint(String definitionUrl) {
        String tmpUrl = definitionUrl.substring("endpoint://".length());
        int index = tmpUrl.indexOf("/");
        String retUrl = "";
        // With no "/" after the endpoint name the result is "", which makes the caller's file the
        // install location itself.
        if (index > -1) {
            retUrl = tmpUrl.substring(index + 1);
        }

        return retUrl;
    }

    /**
     * Updates the widget definition node information based on information from the corresponding
     * catalog entry.
     *
     * @param defNode The widget definition node to be updated.
     * @param catalogEntry The catalog entry to use to update the definition node.
     */
    private static void updateFromCatalog(ModifiableWidgetDefinitionNode defNode, CatalogEntryNode catalogEntry) {
        MetaData opensocialMetaData = catalogEntry.getMetaData();
        if (opensocialMetaData != null) {
            // URL reference metadata is set only on nodes that support WidgetURLReferenceOptions.
            if (defNode instanceof WidgetURLReferenceOptions) {
                ((WidgetURLReferenceOptions) defNode).setURLReferenceMetaData(opensocialMetaData);
            }
            // Only the value "mm_OSGadget" changes the widget type; any other value leaves the
            // node's type as it was.
            if ("mm_OSGadget".equals(opensocialMetaData.getValue("widgetType"))) {
                defNode.setWidgetType(WidgetType.OPENSOCIAL);
            }
        }

        if (StringUtil.isNotEmpty(catalogEntry.getDefinitionURL())) {
            defNode.setDefinitionURL(catalogEntry.getDefinitionURL());
        }
                
        // An existing "idescriptor" set is reused and created only when absent, so the values
        // below overwrite per key.
        ModifiableItemSet idescSet = (ModifiableItemSet) defNode.getItemSet("idescriptor");
        if (idescSet == null) {
            idescSet = (ModifiableItemSet) defNode.addItemSet("idescriptor");
        }
        for (Iterator<Locale> i = catalogEntry.getLocales().iterator(); i.hasNext();) {
            Locale locale = i.next();
            String description = catalogEntry.getDescription(locale);
            // An empty description or title leaves whatever the node already had for that locale.
            if (StringUtil.isNotEmpty(description)) {
                // The item set is written before the node setter, so it keeps the value even when
                // the setter throws CannotModifyPropertyException.
                idescSet.setItemValue("description", description, locale);
                try {
                    defNode.setDescription(locale, description);
                } catch (CannotModifyPropertyException e) {
                    e.printStackTrace();
                }
            }

            String title = catalogEntry.getTitle(locale);
            if (StringUtil.isNotEmpty(title)) {
                idescSet.setItemValue("title", title, locale);
                try {
                    defNode.setTitle(locale, title);
                } catch (CannotModifyPropertyException e) {
                    e.printStackTrace();
                }
            }
        }

        // These values are locale-independent and are written only when non-empty.
        if (StringUtil.isNotEmpty(catalogEntry.getIconURL())) {
            idescSet.setItemValue("icon", catalogEntry.getIconURL());
        }
        if (StringUtil.isNotEmpty(catalogEntry.getContentURL())) {
            idescSet.setItemValue("contentURL", catalogEntry.getContentURL());
        }
        if (StringUtil.isNotEmpty(catalogEntry.getHelpURL())) {
            idescSet.setItemValue("helpURL", catalogEntry.getHelpURL());
        }
        if (StringUtil.isNotEmpty(catalogEntry.getPreviewTnURL())) {
            idescSet.setItemValue("previewTnURL", catalogEntry.getPreviewTnURL());
        }
        if (StringUtil.isNotEmpty(catalogEntry.getPreviewURL())) {
            idescSet.setItemValue("previewURL", catalogEntry.getPreviewURL());
        }
    }
}
