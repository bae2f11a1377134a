/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mashups.widget.itemset;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The items of a widget's item set, each with a value, also per locale. */
public class ModifiableItemSet {
    private final Map<String, String> values = new HashMap<String, String>();

    public void setItemValue(String id, String value) {
        values.put(id, value);
    }

    public void setItemValue(String id, String value, Locale locale) {
        values.put(id + "@" + locale, value);
    }

    public String getItemValue(String id) {
        return values.get(id);
    }
}
