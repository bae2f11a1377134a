/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mashups;

import java.util.Iterator;

public interface ListModel<T> extends Iterable<T> {
    Iterator<T> iterator();

    int size();
}
