/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.framework.rest.initializer;

import javax.servlet.http.HttpServletRequest;

/** An initializer extension; the host calls doInitRequest for every request. */
public interface Initializer {
    void doInit();

    void doInitRequest(HttpServletRequest request);

    void doTerm();

    void doTermRequest();
}
