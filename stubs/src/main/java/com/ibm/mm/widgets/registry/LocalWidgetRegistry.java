/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.widgets.registry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The users' widget palettes: per user, the widget ids of each category. */
public final class LocalWidgetRegistry {
    private static final LocalWidgetRegistry INSTANCE = new LocalWidgetRegistry();
    private final Map<String, Map<String, List<String>>> palettes = new ConcurrentHashMap<String, Map<String, List<String>>>();

    public static LocalWidgetRegistry getInstance() {
        return INSTANCE;
    }

    /** Adds a widget to the palette of the request's user, in the category. */
    public synchronized void addWidgetToUserPalette(HttpServletRequest request, HttpServletResponse response, String widgetId,
            String category) throws WidgetRegistryException {
        if (request == null || request.getRemoteUser() == null) throw new WidgetRegistryException("No user for the palette of " + widgetId);
        Map<String, List<String>> palette = palettes.computeIfAbsent(request.getRemoteUser(), u -> new LinkedHashMap<String, List<String>>());
        List<String> widgets = palette.computeIfAbsent(String.valueOf(category), c -> new ArrayList<String>());
        if (!widgets.contains(widgetId)) widgets.add(widgetId);
    }

    public Map<String, List<String>> getUserPalette(String user) {
        return palettes.getOrDefault(user, new LinkedHashMap<String, List<String>>());
    }
}
