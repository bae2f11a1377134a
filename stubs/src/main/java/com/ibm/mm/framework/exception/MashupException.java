/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.framework.exception;

import com.ibm.mm.framework.util.AbstractException;

public class MashupException extends AbstractException {
    private static final long serialVersionUID = 1L;

    public MashupException(String key, Object[] args) {
        super(null, key, args);
    }
}
