package com.ibm.mm.was.core.internal.theme;

import com.ibm.mashups.ObjectID;

/**
 * Theme and skin ID implementation used by the mm runtime.
 *
 */
class WarThemeSkinObjectID implements ObjectID {

	/*
	 * skin object identifier
	 */
	private String identifier;
	/*
	 * skin object unique name
	 */
	private String uniqueName;
	
	/**
	 * Constructor. The identifier is also used for the unique name.
	 * @param identifier the identifier for this skin ID object.
	 */
	public WarThemeSkinObjectID(String identifier) {
		super();
		this.identifier = identifier;
		this.uniqueName = identifier;
	}
	/**
	 * Constructor.
	 * @param identifier the identifier for this skin ID object.
	 * @param uniqueName the unique name for this skin ID object.
	 */
	public WarThemeSkinObjectID(String identifier, String uniqueName) {
		super();
		this.identifier = identifier;
		this.uniqueName = uniqueName;
	}
	/**
	 * @see com.ibm.mashups.ObjectID#getIdentifier()
	 */
	public String getIdentifier() {
		return identifier;
	}
	/**
	 * @see com.ibm.mashups.ObjectID#getUniqueName()
	 */
	public String getUniqueName() {
		return uniqueName;
	}
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		if (o instanceof ObjectID) {
			ObjectID otherObjectID = (ObjectID) o;
			String otherObjectIdentifier = otherObjectID.getIdentifier();
			// Only the identifier is compared, so the unique name is ignored. Any ObjectID class
			// with the same identifier is equal. A null identifier here throws
			// NullPointerException.
			return getIdentifier().equals(otherObjectIdentifier); 
		} else {
			// An argument that is not an ObjectID, including null, always gives false, because
			// Object.equals compares identity and this is an ObjectID.
			return super.equals(o);
		}
	}
	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Hashes the identifier alone to stay consistent with equals. A null identifier throws
		// here.
		return identifier.hashCode();
	}
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(60);
		sb.append("[WarThemeSkinObjectID").append(" '").append(identifier).append("', '").append(uniqueName). //$NON-NLS-1$ //$NON-NLS-2$
		append("']"); //$NON-NLS-1$
		return sb.toString(); 
	}
}
