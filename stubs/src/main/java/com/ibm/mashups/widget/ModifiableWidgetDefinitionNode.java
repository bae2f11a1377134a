/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mashups.widget;

import com.ibm.mashups.MetaData;
import com.ibm.mashups.ObjectID;
import com.ibm.mashups.exceptions.CannotModifyPropertyException;
import com.ibm.mashups.widget.itemset.ModifiableItemSet;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** A widget definition that can be changed. */
public class ModifiableWidgetDefinitionNode implements WidgetDefinitionNode, WidgetURLReferenceOptions {
    private final ObjectID id;
    private WidgetType type = WidgetType.IWIDGET;
    private String definitionURL;
    private final Map<Locale, String> titles = new LinkedHashMap<Locale, String>();
    private final Map<Locale, String> descriptions = new HashMap<Locale, String>();
    private final Map<String, ModifiableItemSet> itemSets = new LinkedHashMap<String, ModifiableItemSet>();
    private MetaData urlReferenceMetaData;

    public ModifiableWidgetDefinitionNode(ObjectID id) {
        this.id = id;
    }

    public ObjectID getObjectID() { return id; }

    public void setWidgetType(WidgetType type) { this.type = type; }

    public String getDefinitionURL() { return definitionURL; }

    public void setDefinitionURL(String url) { definitionURL = url; }

    public Collection<Locale> getLocales() { return titles.keySet(); }

    public String getTitle(Locale locale) { return titles.get(locale); }

    public void setTitle(Locale locale, String title) throws CannotModifyPropertyException { titles.put(locale, title); }

    public String getDescription(Locale locale) { return descriptions.get(locale); }

    public void setDescription(Locale locale, String d) throws CannotModifyPropertyException { descriptions.put(locale, d); }

    public ModifiableItemSet getItemSet(String setId) { return itemSets.get(setId); }

    public ModifiableItemSet addItemSet(String setId) { return itemSets.computeIfAbsent(setId, k -> new ModifiableItemSet()); }

    public void setURLReferenceMetaData(MetaData metaData) { urlReferenceMetaData = metaData; }

    public MetaData getURLReferenceMetaData() { return urlReferenceMetaData; }
}
