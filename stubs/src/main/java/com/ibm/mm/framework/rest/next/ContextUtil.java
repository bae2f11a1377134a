/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.framework.rest.next;

import com.ibm.content.operations.registry.api.Context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ContextUtil {
    private ContextUtil() {
    }

    public static HttpServletRequest getRequest(Context context) {
        return context == null ? null : context.getRequest();
    }

    public static HttpServletResponse getResponse(Context context) {
        return context == null ? null : context.getResponse();
    }
}
