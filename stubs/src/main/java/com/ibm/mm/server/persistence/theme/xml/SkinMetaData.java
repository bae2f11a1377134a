/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.server.persistence.theme.xml;

import com.ibm.mm.framework.persistence.theme.Skin;
import com.ibm.mm.util.LocalHelper;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.w3c.dom.Element;

import standin.Xml;

/**
 * The metadata.xml of a skin (or theme): a root element with a unique-name attribute, title and
 * description elements with a lang attribute, and metadata elements with a name attribute.
 */
public class SkinMetaData {
    private String uniqueName;
    private final Map<String, String> titles = new LinkedHashMap<String, String>();
    private final Map<String, String> descriptions = new LinkedHashMap<String, String>();
    private final Map<String, String> metadata = new LinkedHashMap<String, String>();

    Element read(InputStream in) throws Exception {
        Element root = Xml.parse(in).getDocumentElement();
        uniqueName = root.hasAttribute("unique-name") ? root.getAttribute("unique-name") : null;
        for (Element e : Xml.children(root, "title")) titles.put(e.getAttribute("lang"), e.getTextContent().trim());
        for (Element e : Xml.children(root, "description")) descriptions.put(e.getAttribute("lang"), e.getTextContent().trim());
        for (Element e : Xml.children(root, "metadata")) metadata.put(e.getAttribute("name"), e.getTextContent().trim());
        return root;
    }

    void apply(BiConsumer<java.util.Locale, String> title, BiConsumer<java.util.Locale, String> description,
            BiConsumer<String, String> meta) {
        titles.forEach((lang, text) -> title.accept(LocalHelper.getLocale(lang), text));
        descriptions.forEach((lang, text) -> description.accept(LocalHelper.getLocale(lang), text));
        metadata.forEach(meta);
    }

    public String getUniqueName() {
        return uniqueName;
    }

    /** Gives the skin the titles, descriptions and metadata of the file. */
    public void setSkinMetaData(Skin skin) {
        apply(skin::setTitle, skin::setDescription, skin::setMetaData);
    }
}
