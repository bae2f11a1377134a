/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.framework.rest.next.registry;

import com.ibm.content.operations.registry.api.Context;
import com.ibm.mashups.widget.WidgetDefinitionNode;
import com.ibm.mashups.widget.parser.WidgetDefinitionNodeParser;
import com.ibm.mm.framework.Platform;
import com.ibm.mm.framework.services.IConfigService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

/** Collects widget definitions; definitions named by absolute URLs are fetched from there. */
public class UrlWidgetProcessor {
    protected Context context;

    public UrlWidgetProcessor(Context context) {
        this.context = context;
    }

    public Collection<WidgetDefinitionNode> processWidgets(HttpServletRequest request) {
        return getAllWidgets();
    }

    protected Collection<WidgetDefinitionNode> getAllWidgets() {
        return new ArrayList<WidgetDefinitionNode>();
    }

    /** The definition at an absolute URL; null for a relative one or when it can't be read. */
    protected WidgetDefinitionNode fetchWidgetDefinition(String url, Context requestContext) {
        if (url == null || !url.contains("://")) return null;
        try {
            return new WidgetDefinitionNodeParser(null).parseWidgetFile(URI.create(url).toURL().openStream());
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The content at a URL, relative ones resolved against the root. */
    protected InputStream fetchWidgetContent(String url, String rootName) throws IOException {
        return URI.create(rootName == null ? url : rootName).resolve(url).toURL().openStream();
    }

    /** Resolves endpoint://name/path with the Endpoints config service; unknown names stay as they are. */
    protected String resolveEndPoint(String url) {
        String rest = url.substring("endpoint://".length());
        int slash = rest.indexOf('/');
        String name = slash < 0 ? rest : rest.substring(0, slash);
        IConfigService endpoints = (IConfigService) Platform.getInstance().getPlatformService(Platform.CONFIG_SERVICE, "Endpoints");
        String base = endpoints == null ? null : endpoints.getString(name);
        return base == null ? url : base + (slash < 0 ? "" : rest.substring(slash));
    }
}
