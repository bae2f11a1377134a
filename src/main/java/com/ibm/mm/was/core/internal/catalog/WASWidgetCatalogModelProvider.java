/*
 * Exposes the WAR widget catalog as a two-level tree for the mashup framework: the provider itself
 * is the root, its children are the categories held by the WarWidgetsTracker singleton, and each
 * category's children are that category's entry nodes. Each request and the default call get a
 * fresh CatalogCategoryModelImpl, which holds no state and reads the tracker on every lookup; a
 * user-specific model is not offered and comes back null.
 */
package com.ibm.mm.was.core.internal.catalog;

import com.ibm.mashups.ListModel;
import com.ibm.mashups.Locator;
import com.ibm.mashups.ObjectID;
import com.ibm.mashups.catalog.CatalogCategoryNode;
import com.ibm.mashups.exceptions.ObjectNotFoundException;
import com.ibm.mashups.model.CatalogCategoryModel;
import com.ibm.mashups.model.CatalogEntryModel;
import com.ibm.mashups.model.provider.CatalogCategoryModelProvider;
import com.ibm.mashups.user.User;
import com.ibm.mm.was.core.admin.WarWidgetsTracker;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// Class: WASWidgetCatalogModelProvider
public class WASWidgetCatalogModelProvider implements CatalogCategoryModelProvider {
	
	// Property: COPYRIGHT
    private static final String COPYRIGHT =
            "Licensed Materials - Property of IBM, , " +
	        "(C) 5724-U69 Copyright IBM Corp. 2008, 2010 " +
	        "- All Rights reserved. US Government Users Restricted Rights " +
	        "- Use, duplication or disclosure restricted by GSA ADP Schedule " +
	        "Contract with IBM Corp.";

    /**
     * The request and response are not consulted; the model is the same for every caller.
     */
    public CatalogCategoryModel getCatalogCategoryModel (HttpServletRequest req, HttpServletResponse resp) {
		return new CatalogCategoryModelImpl();
	}

    public CatalogCategoryModel getDefaultCatalogCategoryModel () {
		return new CatalogCategoryModelImpl();
	}

    public CatalogCategoryModel getCatalogCategoryModel (User aUser) {
        return null;
    }

	public class CatalogCategoryModelImpl implements CatalogCategoryModel {
    	
        public Date getLastModified () {
            return null;
        }

        public Date getCreated () {
            return null;
        }
        
        public Locator getLocator () {
        	return new Locator() {
                public Object findByID (ObjectID objectID) {
                    return WarWidgetsTracker.getInstance().getCategory(objectID);
                }
                public Object findByUniqueName (String string) {
                    return null;
                }
        	};
        }
    	
    	/**
    	 * Reports children for every object, including entries, whose getChildren result is empty.
    	 */
    	public boolean hasChildren (Object object) throws ObjectNotFoundException {
        	return true;
    	}
		public Object getRoot () throws ObjectNotFoundException {
			// The enclosing provider instance serves as the root object, so getChildren recognises
			// the root by identity.
			return WASWidgetCatalogModelProvider.this;
		}
		public Object getParent (Object object) throws ObjectNotFoundException {
			// Every object, the root included, reports the root as its parent, which fits a tree
			// of root and categories only.
			return getRoot();
		}
		public ListModel getChildren (Object object) throws ObjectNotFoundException {
			if (object == getRoot())
				return WarWidgetsTracker.getInstance().getCategories();
			else if (object instanceof WASWidgetCatalogCategoryNode) {
                // a category's children are its entries
                return getCatalogEntryModel((WASWidgetCatalogCategoryNode) object);
            } 
            // Every other object, an entry, ends here with an empty list of size 0.
            return new ListModel() {
                public Iterator iterator() {
                    return Collections.EMPTY_LIST.iterator();
                }
                public int size() {
                    return 0;
                }
			};
		}

		/**
		 * Builds the child list just to take its size, so counting a category's children asks the
		 * tracker for its entries.
		 */
		public int getChildrenCount(Object object) throws ObjectNotFoundException 
	    {
        	return getChildren(object).size();
	    }

        /**
         * Only a WASWidgetCatalogCategoryNode gets a model; any other node type, and null, gives
         * null.
         */
        public CatalogEntryModel getCatalogEntryModel (final CatalogCategoryNode node) {
            if (node instanceof WASWidgetCatalogCategoryNode)
                return new CatalogEntryModel() {
                    // The entry list is fetched once, when this model is created, and both
                    // iterator and size work on that same list.
                    private List<WASWidgetCatalogEntryNode> list = WarWidgetsTracker.getInstance ()
                            .getWarWidgetEntryNodes(node.getObjectID());

                    public Locator getLocator () {
                        return null;
                    }

                    public Iterator iterator () {
                        return list.iterator ();
                    }

                    public int size () {
                        return list.size ();
                    }
                };
                
            return null;
        }
	}

}
