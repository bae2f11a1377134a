package com.ibm.mm.was.core.internal.theme;

import com.ibm.mm.framework.persistence.theme.Skin;

/**
 * Skin implementation used by the mm runtime.
 *
 */
class WarSkin extends AbstractThemeSkinObject implements Skin {

	/*
	 * preview image url
	 */
	private String previewUrl = null;
	
	/**
	 * Constructor.
	 */
	public WarSkin() {
		super();
	}

	/*
	 * @see com.ibm.mm.framework.persistence.theme.Skin#getPreviewUrl()
	 */
	public String getPreviewUrl() {
		// Null until setPreviewUrl is called; there is no default preview image.
		return previewUrl;
	}

	/*
	 * Sets the preview image url.
	 */
	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}
	
}
