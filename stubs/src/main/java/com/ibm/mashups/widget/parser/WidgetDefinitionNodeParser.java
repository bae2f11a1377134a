/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mashups.widget.parser;

import com.ibm.mashups.ObjectID;
import com.ibm.mashups.catalog.CatalogEntryNode;
import com.ibm.mashups.widget.ModifiableWidgetDefinitionNode;
import com.ibm.mashups.widget.WidgetDefinitionNode;
import com.ibm.mashups.widget.itemset.ModifiableItemSet;

import java.io.InputStream;
import java.util.Locale;

import org.w3c.dom.Element;

import standin.Xml;

/** Reads an iWidget definition (root element iwidget) into a node that carries its catalog entry. */
public class WidgetDefinitionNodeParser {
    private final CatalogEntryNode entry;
    private boolean error;
    private boolean fatalError;

    public WidgetDefinitionNodeParser(CatalogEntryNode entry) {
        this.entry = entry;
    }

    public WidgetDefinitionNode parseWidgetFile(InputStream in) {
        Element root;
        try (InputStream stream = in) {
            root = Xml.parse(stream).getDocumentElement();
        } catch (Exception e) {
            fatalError = true;
            return null;
        }
        if (!"iwidget".equals(Xml.localName(root))) {
            error = true;
            return null;
        }
        final String widgetId = root.getAttribute("id");
        ModifiableWidgetDefinitionNode node = new ModifiableWidgetDefinitionNode(entry != null ? entry.getObjectID() : new ObjectID() {
            public String getIdentifier() { return widgetId; }
            public String getUniqueName() { return widgetId; }
        });
        for (Element set : Xml.children(root, "itemSet")) {
            ModifiableItemSet items = node.addItemSet(set.getAttribute("id"));
            for (Element item : Xml.children(set, "item")) items.setItemValue(item.getAttribute("id"), item.getAttribute("value"));
        }
        if (entry != null) {
            try {
                for (Locale locale : entry.getLocales()) {
                    node.setTitle(locale, entry.getTitle(locale));
                    node.setDescription(locale, entry.getDescription(locale));
                }
            } catch (Exception e) {
                error = true;
            }
            node.setDefinitionURL(entry.getDefinitionURL());
            node.setURLReferenceMetaData(entry.getMetaData());
            ModifiableItemSet descriptor = node.addItemSet("idescriptor");
            if (entry.getIconURL() != null) descriptor.setItemValue("icon", entry.getIconURL());
            if (entry.getPreviewURL() != null) descriptor.setItemValue("previewURL", entry.getPreviewURL());
        }
        return node;
    }

    public boolean hasErrorOccured() {
        return error;
    }

    public boolean hasFatalErrorOccured() {
        return fatalError;
    }
}
