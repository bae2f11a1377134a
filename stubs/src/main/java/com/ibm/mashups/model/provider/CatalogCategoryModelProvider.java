/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mashups.model.provider;

import com.ibm.mashups.model.CatalogCategoryModel;
import com.ibm.mashups.user.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A catalog model provider extension. */
public interface CatalogCategoryModelProvider {
    CatalogCategoryModel getCatalogCategoryModel(HttpServletRequest request, HttpServletResponse response);

    CatalogCategoryModel getDefaultCatalogCategoryModel();

    CatalogCategoryModel getCatalogCategoryModel(User user);
}
