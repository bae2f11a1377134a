package com.ibm.mm.was.core.internal.theme;

import com.ibm.mashups.ObjectID;
import com.ibm.mm.framework.persistence.theme.Skin;
import com.ibm.mm.framework.persistence.theme.Theme;

/**
 * Theme implementation used by the mm runtime.
 *
 */
class WarTheme extends AbstractThemeSkinObject implements Theme {

	/*
	 * default skin object
	 */
	private Skin defaultSkin = null;
	
	/*
	 * developer mode flag
	 */
	private boolean developerMode;
	
	/**
	 * Constructor.
	 */
	public WarTheme() {
		super();
	}

	/*
	 * @see com.ibm.mm.framework.persistence.theme.Theme#getDefaultSkinObjectID()
	 */
	public ObjectID getDefaultSkinObjectID() {
		// Null while no default skin has been set. The ID is read from the skin on each call, not
		// stored here.
		return (defaultSkin != null ? defaultSkin.getObjectID() : null);
	}

	/**
	 * Sets the default Skin for this theme.
	 * @param defaultSkin the skin to use as the default skin for this theme.
	 */
	public void setDefaultSkin(Skin defaultSkin) {
		this.defaultSkin = defaultSkin;
	}

	/**
	 * @see com.ibm.mm.framework.persistence.theme.Theme#isDeveloperMode() 
	 */
	public boolean isDeveloperMode() {
		// False unless setDeveloperMode(true) has been called, since a boolean field starts out
		// false.
		return developerMode;
	}

	/**
	 * Sets the developer mode flag.
	 * @param developerMode the new developer mode flag.
	 */
	public void setDeveloperMode(boolean developerMode) {
		this.developerMode = developerMode;
	}

}
