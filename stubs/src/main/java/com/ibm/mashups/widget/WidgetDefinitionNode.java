/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mashups.widget;

import com.ibm.mashups.ObjectID;
import com.ibm.mashups.widget.itemset.ModifiableItemSet;

import java.util.Collection;
import java.util.Locale;

/** A widget definition. */
public interface WidgetDefinitionNode {
    ObjectID getObjectID();

    String getDefinitionURL();

    Collection<Locale> getLocales();

    String getTitle(Locale locale);

    String getDescription(Locale locale);

    ModifiableItemSet getItemSet(String id);
}
