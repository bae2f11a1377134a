package com.ibm.mm.was.core.internal.catalog;

import com.ibm.mashups.ModifiableObjectID;
import com.ibm.mashups.ObjectID;
import com.ibm.mashups.exceptions.CannotModifyPropertyException;
import com.ibm.mm.framework.util.StringUtil;

//Class: WidgetObjectIDImpl
public class WidgetObjectIDImpl  implements ObjectID, ModifiableObjectID
{
  // Property: COPYRIGHT
  private static final String COPYRIGHT =
    "Licensed Materials - Property of IBM, , " +
    "(C) 5724-U69 Copyright IBM Corp. 2008, 2010 " +
    "- All Rights reserved. US Government Users Restricted Rights " +
    "- Use, duplication or disclosure restricted by GSA ADP Schedule " +
    "Contract with IBM Corp.";

  // Property: id
  private String id;

  // Property: uniquename
  private String uniquename;

  //
  // ------------------------------------------------------ Public Methods
  //

  // Pre-def. Constructor
  public WidgetObjectIDImpl (String anID, String anUniquename)
  {
    id = anID;
    uniquename = anUniquename;
  }

  // Method: getIdentifier:  Gets value of the 'identifier' property.
  public String getIdentifier ()
  {
    return id;
  }

  // Method: getUniqueName:  Gets value of the 'uniquename' property.
  public String getUniqueName ()
  {
    return uniquename;
  }

  // Method: setUniqueName:  Sets value of the 'uniquename' property.
  public void setUniqueName (String anUniquename)
      throws CannotModifyPropertyException
  {
    uniquename = anUniquename;
  }

  /**
   * Any ObjectID implementation with the same identifier and unique name is equal. Both fields are
   * compared with StringUtil.equals.
   */
  public boolean equals (Object anObject)
  {
    if (anObject instanceof ObjectID)
    {
      ObjectID objectID = (ObjectID) anObject;

      if (StringUtil.equals (objectID.getIdentifier (), this.getIdentifier ())
          && StringUtil.equals (objectID.getUniqueName (), this
              .getUniqueName ()))
      {
        return true;
      }
      return false;
    }
    return super.equals (anObject);
  }

  public int hashCode ()
  {
    // The sum of both field hashes, with a null field counting as 0, so IDs that are equal have
    // the same hash. Overflow just wraps, which is harmless for a hash.
    int value = ((id == null)? 0 : id.hashCode ()) + ((uniquename == null)? 0 : uniquename.hashCode ());
    return value;
  }
}
