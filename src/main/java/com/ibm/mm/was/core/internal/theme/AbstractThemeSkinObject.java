package com.ibm.mm.was.core.internal.theme;

import com.ibm.mashups.ObjectID;
import com.ibm.mm.framework.persistence.exceptions.ConcurrentModificationException;
import com.ibm.mm.framework.persistence.exceptions.DataBackendException;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Base class for Themes &amp; Skins.<br>
 * store() and delete() throw UnsupportedOperationException.
 * 
 */
class AbstractThemeSkinObject {
    private static final String COPYRIGHT = "Licensed Materials - Property of Exemplar, , (C) 5724-U69 Copyright Exemplar Inc. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Exemplar Inc.";

    /**
     * Titles and descriptions are kept in separate maps. getLocales() reads only the title keys,
     * so a locale that has only a description is not listed.
     */
    private HashMap<Locale, String> titles = new HashMap<Locale, String>();
    private HashMap<Locale, String> descriptions = new HashMap<Locale, String>();
    private Map<String, String> metadata = new HashMap<String, String>();
    private String contextRoot;
    private ObjectID objectID;
    private Locale defaultLocale;
    private String resourceRoot;

    private Date dateCreated;

    private Date dateLastModified;

    public AbstractThemeSkinObject() {
        // Both dates start as the same Date object. The setters later store separate copies.
        dateCreated = dateLastModified = new Date();
    }
    
    /**
     * Adds a new language to the theme or skin, defining it with the given parameters.
     * 
     * @param locale Locale
     * @param title String
     * @param description String
     */
    public void addLocale(Locale locale, String title, String description) {
        // Overwrites any existing title and description for this locale.
        titles.put(locale, title);
        descriptions.put(locale, description);
    }
    
    /**
     * Adds a new language to the theme or skin.
     * 
     * @param locale Locale
     */
    public void addLocale(Locale locale) {
        // Existing text is kept. Only missing entries are filled with an empty string, so both
        // maps end up holding the locale.
        if (!titles.containsKey(locale)) {
            titles.put(locale, "");
        }
        if (!descriptions.containsKey(locale)) {
            descriptions.put(locale, "");
        }
    }

    /**
     * Returns the description text for the specified locale, or null if no such locale exists.
     * 
     * @param locale Locale
     * @return String
     */
    public String getDescription(Locale locale) {
        return descriptions.get(locale);
    }

    /**
     * Returns a list of all the locales for which titles and descriptions exist.
     * 
     * @return Collection with locales
     */
    public Collection<Locale> getLocales() {
        // This is the key-set view of the titles map, so it changes as locales are added or
        // removed.
        return titles.keySet();
    }

    /**
     * Returns the title string for the specified locale, or null if no such locale exists.
     * 
     * @param locale Locale
     * @return String
     */
    public String getTitle(Locale locale) {
        return titles.get(locale);
    }

    /**
     * Removes the locale for this theme or skin.
     * 
     * @param locale Locale
     */
    public void removeLocale(Locale locale) {
        titles.remove(locale);
        descriptions.remove(locale);
    }

    /**
     * Removes all locales for this theme or skin.
     */
    public void removeLocales() {
        titles.clear();
        descriptions.clear();
    }

    /**
     * Sets the description text for the specified locale.
     * 
     * @param locale Locale
     * @param description String
     */
    public void setDescription(Locale locale, String description) {
        // Does not add a title entry, so a new locale set here does not show up in getLocales().
        descriptions.put(locale, description);
    }

    /**
     * Sets the title string for the specified locale. This method also adds the locale for the
     * title, if the locale does not already exist.
     * 
     * @param locale Locale
     * @param title String
     */
    public void setTitle(Locale locale, String title) {
        // addLocale() runs first so the locale also gets an empty description, keeping both maps
        // in step.
        addLocale(locale);
        titles.put(locale, title);
    }

    /**
     * Gets meta data.
     * 
     * @return meta data copy
     */
    public Map<String, String> getMetaData() {
        // Returns a copy, so changes the caller makes do not reach this object.
        return new HashMap<String, String>(metadata);
    }

    /**
     * Sets metadata (key and value).
     * 
     * @param key metadata key
     * @param value metadata value
     */
    public void setMetaData(String key, String value) {
        metadata.put(key, value);
    }

    /**
     * Removes metadata.
     * 
     * @param key metadata key
     */
    public void removeMetaData(String key) {
        metadata.remove(key);
    }

    /**
     * Removes all metadata.
     */
    public void removeAllMetaDatas() {
        metadata = new HashMap<String, String>();
    }

    public void setContextRoot(String root) {
        contextRoot = root;
    }

    public String getContextRoot() {
        return contextRoot;
    }

    /**
     * @return Returns the objectID.
     */
    public ObjectID getObjectID() {
        return objectID;
    }

    /**
     * @param objectID The objectID to set.
     */
    public void setObjectID(ObjectID objectID) {
        this.objectID = objectID;
    }

    /**
     * Returns the default locale for the theme or skin. Returns null if no locales exists.
     * 
     * @return Locale
     */
    public Locale getDefaultLocale() {
        // With no explicit default, this returns the first key of a HashMap. That order is
        // unspecified, so with several locales the pick can be any of them. Title locales are
        // preferred over description-only locales.
        if (defaultLocale == null) {
            if (!titles.keySet().isEmpty()) {
                return titles.keySet().iterator().next();
            } else if (!descriptions.keySet().isEmpty()) {
                return descriptions.keySet().iterator().next();
            } else {
                return null;
            }
        }

        return defaultLocale;
    }

    /**
     * Sets the default locale for the theme or skin to the specified locale.
     * 
     * @param locale Locale
     */
    public void setDefaultLocale(Locale locale) {
        defaultLocale = locale;
    }

    public Date getCreated() {
        return dateCreated;
    }

    public void setCreated(Date created) {
        // Stores a clone, so later changes to the caller's Date do not reach this object. A null
        // argument throws NullPointerException.
        dateCreated = (Date) created.clone();
    }

    public Date getLastModified() {
        return dateLastModified;
    }

    public void setLastModified(Date lastModified) {
        dateLastModified = (Date) lastModified.clone();
    }

    /**
     * The user is not tracked, so this always returns null and setUser() ignores its argument.
     */
    public ObjectID getUser() {
        return null;
    }

    public void setUser(ObjectID user) {
        // not supported
    }

    public boolean existsInDB() {
        return false;
    }

    public void store() throws DataBackendException, ConcurrentModificationException {
        throw new UnsupportedOperationException();
    }
    
    public void delete() throws DataBackendException, ConcurrentModificationException {       
        throw new UnsupportedOperationException();
    }

    public void setResourceRoot(String root) {
        resourceRoot = root;
    }
    
    public String getResourceRoot() {
        return resourceRoot;
    }
}
