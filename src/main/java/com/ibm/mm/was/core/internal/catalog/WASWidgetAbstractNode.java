package com.ibm.mm.was.core.internal.catalog;

import com.ibm.mashups.ObjectID;
import com.ibm.mm.util.LocalHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

// Class: WASWidgetAbstractNode
abstract class WASWidgetAbstractNode
{
  // Property: COPYRIGHT
  private static final String COPYRIGHT =
      "Licensed Materials - Property of IBM, , " +
      "(C) 5724-U69 Copyright IBM Corp. 2008, 2010 " +
      "- All Rights reserved. US Government Users Restricted Rights " +
      "- Use, duplication or disclosure restricted by GSA ADP Schedule " +
      "Contract with IBM Corp.";

  // Property: titles
  private HashMap<Locale,String> titles = new HashMap<Locale,String> ();
  
  // Property: descriptions
  private HashMap<Locale,String> descriptions = new HashMap<Locale,String> ();

  // Property: objectID
  private ObjectID objectID = null;

  //
  // ------------------------------------------------------ Public Methods
  //

  // Pre-def. Constructor
  public WASWidgetAbstractNode ()
  {
  }

  // Method: getObjectID:  Gets value of the 'objectID' property.
  public ObjectID getObjectID ()
  {
    return objectID;
  }

  // Method: setIdentifier:  Sets value of the 'identifier' property.
  public void setIdentifier (String anIdentifier, String anUniqueName)
  {
    // Create an objectID...
    objectID = new WidgetObjectIDImpl (anIdentifier, anUniqueName);
  }

  // Method: setTitle:  Sets value of the 'title' property.
  public void setTitle(String aTitle, String aShortLanguage)
  {
    // Store the title regarding short language and country
    if (aShortLanguage != null && aTitle != null)
      titles.put (LocalHelper.getLocale (aShortLanguage), aTitle.trim ());
  }

  /**
   * Lists only locales that have a title, so a locale set only through setDescription does not
   * appear. The result is the map's live key view, not a copy.
   */
  public Collection<Locale> getLocales ()
  {
    return titles.keySet ();
  }
  
  // Method: getTitle:  Gets value of the 'title' property.
  public String getTitle (Locale aLocale)
  {
    String title = titles.get (aLocale);

    // With no title for the exact locale, some stored title is returned, and which one is
    // undefined because HashMap has no order. The result is null only when no title was ever set.
    if (title == null && !titles.isEmpty ())
      title = titles.values().iterator ().next ();

    return title;
  }

  // Method: getDescription:  Gets value of the 'description' property.
  public String getDescription(Locale aLocale)
  {
    String description = descriptions.get (aLocale);

    // Same fallback as getTitle: some stored description for a missing locale, or null when none
    // was set.
    if (description == null && !descriptions.isEmpty ())
      description = descriptions.values().iterator ().next ();

    return description;
  }

  // Method: setDescription:  Sets value of the 'description' property.
  public void setDescription(String aDescription, String aShortLanguage)
  {
    // Store the description regarding short language and country
    if (aShortLanguage != null && aDescription != null)
      descriptions.put (LocalHelper.getLocale (aShortLanguage), aDescription.trim ());
  }
}
