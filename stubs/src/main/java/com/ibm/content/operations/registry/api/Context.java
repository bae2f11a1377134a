/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.content.operations.registry.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The context of one request to the mashup server. */
public class Context {
    private final HttpServletRequest request;
    private final HttpServletResponse response;

    public Context(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public HttpServletRequest getRequest() { return request; }

    public HttpServletResponse getResponse() { return response; }
}
