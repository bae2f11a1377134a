/*
 * A catalog category whose identity, titles and descriptions come from WASWidgetAbstractNode; the
 * interface methods added here return null for timestamps, include list and short description,
 * report the node as writable, and copyFrom leaves the node as it is.
 */
package com.ibm.mm.was.core.internal.catalog;

import com.ibm.mashups.ObjectID;
import com.ibm.mashups.catalog.CatalogCategoryNode;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

/** 
 * Widget Connector -- Code for WASWidgetCatalogCategoryNode
 * 
 */
public class WASWidgetCatalogCategoryNode extends WASWidgetAbstractNode implements CatalogCategoryNode
{   
    // Property: COPYRIGHT
    private static final String COPYRIGHT = 
        "Licensed Materials - Property of IBM, , "
        +"(C) 5724-U69 Copyright IBM Corp. 2008, 2010"
        +" - All Rights reserved. US Government Users Restricted Rights"
        +" - Use, duplication or disclosure restricted by GSA ADP Schedule"
        +" Contract with IBM Corp.";

    //
    // ----------------------------------------------------------- CatalogeNode stuff
    //

    public Date getCreated () 
    {
        return null;
    }

    public Date getLastModified () 
    {
        return null;
    }

    public void copyFrom (CatalogCategoryNode node) 
    {
    }

    /**
     * An ObjectID argument is matched against this node's own ID, so a node counts as equal to the
     * ID set through setIdentifier; any other argument falls back to the inherited Object
     * equality.
     */
    @Override
    public boolean equals (Object object) 
    {
        if (object instanceof ObjectID)
            return ((ObjectID) object).equals (getObjectID ());

        return super.equals (object);
    }

    public Map<String, String> getIncludeList() 
    {
        return null;
    }

    public boolean getReadOnly () {
        return false;
    }

    public String getShortDescription (Locale aLocale) {
        return null;
    }
}
