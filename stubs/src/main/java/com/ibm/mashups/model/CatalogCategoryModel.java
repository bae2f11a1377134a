/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mashups.model;

import com.ibm.mashups.ListModel;
import com.ibm.mashups.Locator;
import com.ibm.mashups.catalog.CatalogCategoryNode;
import com.ibm.mashups.exceptions.ObjectNotFoundException;

import java.util.Date;

/** The tree of catalog categories: a root whose children are the categories. */
public interface CatalogCategoryModel {
    Locator getLocator();

    Object getRoot() throws ObjectNotFoundException;

    Object getParent(Object node) throws ObjectNotFoundException;

    boolean hasChildren(Object node) throws ObjectNotFoundException;

    ListModel getChildren(Object node) throws ObjectNotFoundException;

    int getChildrenCount(Object node) throws ObjectNotFoundException;

    CatalogEntryModel getCatalogEntryModel(CatalogCategoryNode category);

    Date getCreated();

    Date getLastModified();
}
