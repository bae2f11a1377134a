/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.widgets.deployment;

import com.ibm.mm.framework.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The outcome of one deployment: success or failure, messages and catalog entry feeds. */
public class DeploymentResult {
    private boolean success;
    private Exception failure;
    private boolean clusterTimeout;
    private final List<String> messages = new ArrayList<String>();
    private final List<String> feeds = new ArrayList<String>();

    public void setSuccess() {
        success = true;
    }

    public void setFailure(Exception e) {
        success = false;
        failure = e;
        messages.add(e.getLocalizedMessage());
    }

    public boolean isSuccess() { return success; }

    public Exception getFailure() { return failure; }

    public void addMessage(String key, Object[] args, String bundleName, ClassLoader loader) {
        messages.add(StringUtil.formatFromResource(bundleName, loader, Locale.getDefault(), key, args));
    }

    public List<String> getMessages() { return messages; }

    public void addCatalogEntryFeed(String feed) { feeds.add(feed); }

    public void resetCatalogFeed() { feeds.clear(); }

    public List<String> getCatalogEntryFeeds() { return feeds; }

    public boolean isClusterTimeout() { return clusterTimeout; }

    public void setClusterTimeout(boolean timeout) { clusterTimeout = timeout; }
}
