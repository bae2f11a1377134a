/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.widgets.deployment;

import com.ibm.mashups.MetaData;
import com.ibm.mashups.widget.WidgetDefinitionNode;
import com.ibm.mashups.widget.itemset.ModifiableItemSet;

import java.util.Locale;

/** Base of the deployer extensions. */
public abstract class AbstractIWidgetDeployer implements IWidgetDeployer {

    /** An atom catalog entry for a widget definition, with its titles, links and metadata. */
    protected String buildCatalogEntryFeed(WidgetDefinitionNode node, MetaData metaData) {
        StringBuilder titles = new StringBuilder();
        StringBuilder descriptions = new StringBuilder();
        for (Locale locale : node.getLocales()) {
            titles.append(nls(locale, node.getTitle(locale)));
            if (node.getDescription(locale) != null) descriptions.append(nls(locale, node.getDescription(locale)));
        }
        StringBuilder feed = new StringBuilder("<atom:entry><atom:id></atom:id><atom:title xml:lang=\"en\">")
                .append(escape(node.getObjectID().getIdentifier())).append("</atom:title>")
                .append("<atom:author><atom:name></atom:name></atom:author><atom:summary></atom:summary><atom:updated></atom:updated>")
                .append("<atom:content type=\"application/xml\"><model:catalog-entry><model:title>").append(titles)
                .append("</model:title><model:description>").append(descriptions).append("</model:description>")
                .append(link("definition", node.getDefinitionURL()));
        ModifiableItemSet descriptor = node.getItemSet("idescriptor");
        if (descriptor != null) {
            feed.append(link("icon", descriptor.getItemValue("icon"))).append(link("preview", descriptor.getItemValue("previewURL")));
        }
        if (metaData != null) {
            for (String name : metaData.getNames()) {
                feed.append("<model:metadata name=\"").append(escape(name)).append("\"><base:value xsi:type=\"xsd:string\" value=\"")
                        .append(escape(metaData.getValue(name))).append("\"/></model:metadata>");
            }
        }
        return feed.append("</model:catalog-entry></atom:content><atom:link rel=\"replies\" href=\"\"/></atom:entry>").toString();
    }

    private static String nls(Locale locale, String text) {
        return "<base:nls-string xml:lang=\"" + locale.toLanguageTag() + "\">" + escape(text) + "</base:nls-string>";
    }

    private static String link(String rel, String href) {
        return href == null ? "" : "<atom:link ext:rel=\"" + rel + "\" href=\"" + escape(href) + "\"/>";
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
