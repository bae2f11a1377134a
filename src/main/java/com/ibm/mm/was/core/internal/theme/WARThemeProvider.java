/*
 * Exposes the themes and skins packaged inside WAR modules known to WarWidgetsTracker. Each
 * module's mashup properties may name a themeRootDir; every subdirectory of it holding theme.html
 * becomes a theme built from its metadata.xml, and every subdirectory of a theme holding skin.html
 * becomes a skin. Parsed theme lists are cached on the module under one key and skin lists under a
 * key per theme, so repeated lookups skip the disk. Lookups by theme ID visit tracked modules
 * until one owns a theme with an equal ID.
 */
package com.ibm.mm.was.core.internal.theme;

import com.ibm.mashups.ObjectID;
import com.ibm.mm.framework.log.Log;
import com.ibm.mm.framework.log.LogMgr;
import com.ibm.mm.framework.persistence.theme.IThemeProvider;
import com.ibm.mm.framework.persistence.theme.Skin;
import com.ibm.mm.framework.persistence.theme.Theme;
import com.ibm.mm.framework.util.io.StreamUtil;
import com.ibm.mm.server.persistence.theme.xml.SkinMetaData;
import com.ibm.mm.server.persistence.theme.xml.SkinMetaDataParser;
import com.ibm.mm.server.persistence.theme.xml.ThemeMetaData;
import com.ibm.mm.server.persistence.theme.xml.ThemeMetaDataParser;
import com.ibm.mm.was.core.admin.WarModuleInfo;
import com.ibm.mm.was.core.admin.WarWidgetsTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class WARThemeProvider implements IThemeProvider {

	private static final String	COPYRIGHT				= 
			"Licensed Materials - Property of Acme, " + ", " + "(C) 5724-U69 Copyright Acme Inc. 2008, 2010" + " - All Rights reserved. " + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule" + " Contract with Acme Inc."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$

	private static final String	THEME_FILE				= "theme.html"; //$NON-NLS-1$

	private static final String	SKIN_FILE				= "skin.html"; //$NON-NLS-1$

	private static final String	DEFAULT_META_DATA_FILE_NAME	= "metadata.xml"; //$NON-NLS-1$

	private static final String	SKIN_PREVIEW_FILE		= "preview.jpg"; //$NON-NLS-1$

	private static final String	CACHED_THEMES_KEY		= "cached.themes.key"; //$NON-NLS-1$
	
	/**
	 * Used as a prefix: the theme identifier is appended, so a theme whose identifier is "blue"
	 * caches its skins under "cached.skins.key.blue".
	 */
	private static final String	CACHED_SKINS_KEY			= "cached.skins.key."; //$NON-NLS-1$

	private static LogMgr		logger					= Log.get(WARThemeProvider.class);

	public WARThemeProvider()
	{
		super();
	}

	
	public boolean hasTheme(String themeId)
	{
		// The raw string is wrapped in a WarThemeSkinObjectID and compared against every loaded
		// theme, so this call can load and cache themes of each module it visits.
		WarModuleInfo info = findWarModuleInfoForTheme(new WarThemeSkinObjectID(themeId));
		if(info!=null)
		{
			return true;
		}
		return false;
	}

	public Collection<? extends Theme> getAllThemes()
	{
		final ArrayList themes = new ArrayList();
		final WarWidgetsTracker warWidgetsTracker = WarWidgetsTracker.getInstance();
		// The visitor always returns true, so every tracked module is scanned; modules without a
		// usable theme root add nothing.
		warWidgetsTracker.visitModules(new WarWidgetsTracker.IWarModuleVisitor() {

			public boolean visitWarModule(WarModuleInfo moduleInfo)
			{
				ArrayList warModuleThemes = getThemesForWarModuleInfo(moduleInfo);
				if (warModuleThemes != null)
				{
					themes.addAll(warModuleThemes);
				}
				return true;
			}});
		
		return themes;
	}

	/**
	 * Returns null when the property is missing or the resolved path is not an existing directory;
	 * callers read null as "this module has no themes".
	 */
	private File getThemeRootDir(WarModuleInfo moduleInfo) {
		String themeRootDirProperty = getModuleInfoThemeRootDir(moduleInfo);
		if(themeRootDirProperty == null)
		{
			return null;
		}
		File themeRootDir = moduleInfo.resolvePath(themeRootDirProperty);
		if(themeRootDir.exists() && themeRootDir.isDirectory())
		{
			return themeRootDir;
		}
		return null;
	}

	private String getModuleInfoThemeRootDir(WarModuleInfo moduleInfo) {
		return moduleInfo.getMashupProperties().getProperty("themeRootDir"); //$NON-NLS-1$
	}

	private Theme loadTheme( WarModuleInfo moduleInfo, File themeDir )
	{
		if ( logger.isTraceEntryExitEnabled() )
		{
			logger.traceEntry( "loadTheme", new Object[] {moduleInfo, themeDir}); //$NON-NLS-1$
		}
		WarTheme theme = new WarTheme();

		// Builds the theme URL path: context "/mm", themeRootDir "themes" and directory "blue"
		// give "/mm/themes/blue"; an empty themeRootDir drops the middle segment.
		String themeContextRoot = moduleInfo.getContextRoot();
		String themeContextRootName =getModuleInfoThemeRootDir(moduleInfo);
		if(themeContextRootName!=null && !"".equals(themeContextRootName))
		{
			themeContextRoot +="/"+themeContextRootName;
		}
		theme.setContextRoot(themeContextRoot+"/"+themeDir.getName());
		
		ThemeMetaDataParser parser = new ThemeMetaDataParser(new ThemeMetaData());
		InputStream in= null;
		try {
			File metadataFile = new File(themeDir,DEFAULT_META_DATA_FILE_NAME);
			// Created and modified dates both come from metadata.xml's timestamp; if the file is
			// missing, lastModified gives 0, the stream open then throws and the theme is
			// discarded.
			Date date = new Date(metadataFile.lastModified());
			theme.setCreated(date);
			theme.setLastModified(date);
			in = new FileInputStream(metadataFile);
			parser.parse(in);
			ThemeMetaData data = parser.getThemeMetaData();
			data.setThemeMetaData(theme);
			
			String uniqueName = data.getUniqueName();
			// Without a unique name in the metadata the directory name is used, so the ID always
			// pairs the directory name with some unique name.
			if (uniqueName == null)
			{
				uniqueName = themeDir.getName();
			}
			theme.setObjectID(new WarThemeSkinObjectID(themeDir.getName(), uniqueName));
			if(data.getDefaultSkin()!=null)
			{
				// The default skin is resolved through this module's skins for the theme's
				// identifier; if no skin ID matches, the default skin is set to null.
				theme.setDefaultSkin(findSkinForTheme(moduleInfo, theme.getObjectID(), new WarThemeSkinObjectID(data.getDefaultSkin())));
			}
			theme.setDeveloperMode(data.isDeveloperMode());
		} 
		catch (Throwable e)
		{
			// Any failure, including parse errors, yields null so getThemesForWarModuleInfo skips
			// this directory.
			if (logger.isErrorEnabled())
			{
				logger.error("loadTheme", e.getLocalizedMessage(), null); //$NON-NLS-1$
				e.printStackTrace();
			}
			return null;
		} finally
		{
			StreamUtil.close(in);
		}
		
		
		if ( logger.isTraceEntryExitEnabled() )
		{
			logger.traceExit( "loadTheme", theme); //$NON-NLS-1$
		}
		return theme;
	}

	private Skin findSkinForTheme(WarModuleInfo moduleInfo, ObjectID themeId, ObjectID skinId)
	{
		// find the skin among the theme's skins
		
		List skins = null;
		// A list loaded on a cache miss is not stored here; findSkinsForTheme is the method that
		// fills the skin cache.
		skins = (List)moduleInfo.getCachedObject(CACHED_SKINS_KEY+themeId.getIdentifier());
		if (skins == null)
		{
			skins = loadSkins(moduleInfo, themeId.getIdentifier());
		}
		
		if(skins!=null)
		{
			Iterator it = skins.iterator();
			
			while(it.hasNext())
			{
				Skin s = (Skin)it.next();
				if(skinId.equals(s.getObjectID()))
				{
					return s;
				}
			}
		}
		
		return null;
	}
	
	public Skin findSkinForTheme(ObjectID themeId,ObjectID skinId)
	{
		// Null when no tracked module owns a theme with this ID.
		WarModuleInfo moduleInfo = findWarModuleInfoForTheme(themeId);
		
		if(moduleInfo == null)
		{
			return null;
		}
		
		return findSkinForTheme(moduleInfo, themeId, skinId);
	}

	public List<Skin> findSkinsForTheme(ObjectID themeId)
	{
		List skins = null;
		WarModuleInfo moduleInfo = findWarModuleInfoForTheme(themeId);
		if(moduleInfo != null)
		{
			// loadSkins never returns null, so an empty list is cached too and later calls do not
			// rescan the theme directory.
			skins = (List)moduleInfo.getCachedObject(CACHED_SKINS_KEY+themeId.getIdentifier());
			if (skins == null)
			{
				skins = loadSkins(moduleInfo, themeId.getIdentifier());
				moduleInfo.putCachedObject(CACHED_SKINS_KEY+themeId.getIdentifier(), skins);
			}
		}
		
		// Only reached with null when no module owns the theme; callers then get an empty list
		// rather than null.
		if(skins == null)
		{
			skins = new ArrayList();
		}
		
		return skins;
	}
	
	public int getSkinCount(ObjectID themeId)
	{
		int intSkins = 0;
		WarModuleInfo moduleInfo = findWarModuleInfoForTheme(themeId);
		if(moduleInfo != null)
		{
			// With a cached list the count is its size; otherwise directories containing skin.html
			// are counted without parsing, so a skin whose metadata fails to parse is counted here
			// but absent from findSkinsForTheme.
			List cached = (List)moduleInfo.getCachedObject(CACHED_SKINS_KEY+themeId.getIdentifier());
			if(cached!=null)
			{
				return cached.size();
			}
			else
			{		
				String themeName = themeId.getIdentifier();
				File skinDir = getThemeRootDir(moduleInfo);
				File f;
				// The assignment inside the condition points f at the theme's own directory under
				// the theme root before its children are listed.
				if (skinDir != null && skinDir.exists() && (f = new File(skinDir, themeName)).exists() && f.isDirectory())
				{
					File children[] = f.listFiles();
					for (int k = 0; k < children.length; k++)
					{
						f = children[k];
						if (!f.isDirectory() || !(new File(f, SKIN_FILE)).exists())
						{
							continue;
						}
						
						++intSkins;
					}
	
				}
			}
		}
		
	
		return intSkins;
	}
	
	private List loadSkins(WarModuleInfo moduleInfo, String themeName)
	{
		List skins = new ArrayList();

		// Skins live at themeRoot/themeName/skinDir, so the theme identifier doubles as a
		// directory name.
		File skinDir = getThemeRootDir(moduleInfo);
		if (skinDir != null && skinDir.exists())
		{
			File f;
			if ((f = new File(skinDir, themeName)).exists() && f.isDirectory())
			{
				File children[] = f.listFiles();
				for (int k = 0; k < children.length; k++)
				{
					f = children[k];
					if (!f.isDirectory() || !(new File(f, SKIN_FILE)).exists())
					{
						continue;
					}
					// Skins whose metadata cannot be parsed come back null and are left out.
					Skin s = loadSkin(moduleInfo, themeName, f);
					if (s != null)
					{
						skins.add(s);
					}
				}

			}
		}
		return skins;
	}

	private Skin loadSkin(WarModuleInfo moduleInfo, String themeName, File skinDir)
	{
		if ( logger.isTraceEntryExitEnabled() )
		{
			logger.traceEntry( "loadSkin", new Object[] {moduleInfo, themeName, skinDir}); //$NON-NLS-1$
		}

		WarSkin skin = new WarSkin();
		String skinContextRoot = moduleInfo.getContextRoot();
		String themeContextRootName =getModuleInfoThemeRootDir(moduleInfo);
		if(themeContextRootName!=null && !"".equals(themeContextRootName))
		{
			skinContextRoot +="/"+themeContextRootName;
		}
		// With context "/mm", root "themes", theme "blue" and skin "dark" this gives
		// "/mm/themes/blue/dark".
		skin.setContextRoot(skinContextRoot+"/"+themeName+ "/" +skinDir.getName());
			
		SkinMetaDataParser parser = new SkinMetaDataParser(new SkinMetaData());
		File metadataFile = new File(skinDir,DEFAULT_META_DATA_FILE_NAME);
		InputStream in = null;
		try
		{
			Date date = new Date(metadataFile.lastModified());
			skin.setCreated(date);
			skin.setLastModified(date);
			in = new FileInputStream(metadataFile);
			parser.parseStream(in);
			SkinMetaData data = parser.getSkinMetaData();
			in.close();
			data.setSkinMetaData(skin);
			
			String uniqueName = data.getUniqueName();
			if (uniqueName == null)
			{
				uniqueName = skinDir.getName();
			}
			skin.setObjectID(new WarThemeSkinObjectID(skinDir.getName(), uniqueName));
			
			
		} 
		catch (Throwable e)
		{
			// This stderr line is printed on every failure; the logger entry only when error
			// logging is enabled.
			System.err.println("Error parsing - "+metadataFile.getAbsolutePath());
			if (logger.isErrorEnabled())
			{
				logger.error("loadSkin", e.getLocalizedMessage(), null);
				e.printStackTrace();
			}
			return null;
		} finally
		{
			StreamUtil.close(in);
		}
		
		File previewFile = new File(skinDir,SKIN_PREVIEW_FILE);
		// The preview URL is set only when preview.jpg exists next to the skin's metadata;
		// otherwise it stays unset.
		if(previewFile.exists())
		{
			skin.setPreviewUrl(skinContextRoot+"/"+themeName+ "/" +skinDir.getName()+"/"+SKIN_PREVIEW_FILE);
		}
		
		if ( logger.isTraceEntryExitEnabled() )
		{
			logger.traceExit( "loadSkin", skin); //$NON-NLS-1$
		}
		return skin;
	}

	private WarModuleInfo findWarModuleInfoForTheme(final ObjectID themeID)
	{
		if ( logger.isTraceEntryExitEnabled() )
		{
			logger.traceEntry( "findWarModuleInfoForTheme", new Object[] {themeID}); //$NON-NLS-1$
		}
		// A one-element array lets the anonymous visitor hand back its result, since captured
		// locals must be final.
		final WarModuleInfo[] retModules = {null};
		
		final WarWidgetsTracker warWidgetsTracker = WarWidgetsTracker.getInstance();
		warWidgetsTracker.visitModules(new WarWidgetsTracker.IWarModuleVisitor() {

			public boolean visitWarModule(WarModuleInfo moduleInfo)
			{
				ArrayList themes = getThemesForWarModuleInfo(moduleInfo);
				if (themes != null)
				{
					for(Iterator it = themes.iterator(); it.hasNext();)
					{
						Theme theme = (Theme)it.next();
						ObjectID tid = theme.getObjectID();
						if(themeID.equals(tid))
						{
							retModules[0] = moduleInfo;
							// Returning false ends the visit at the first module whose themes
							// contain an equal ID.
							return false;
						}
					}
				}
				return true;
			}});
		
		if ( logger.isTraceEntryExitEnabled() )
		{
			logger.traceExit( "findWarModuleInfoForTheme", retModules[0]); //$NON-NLS-1$
		}
		return retModules[0];
	}
	
	private ArrayList<Theme> getThemesForWarModuleInfo(WarModuleInfo moduleInfo)
	{
		// Themes are loaded once per module; if the module has no usable theme root, nothing is
		// cached and null is returned, so the next call checks the disk again.
		ArrayList warModuleThemes = (ArrayList)moduleInfo.getCachedObject(CACHED_THEMES_KEY);
		if (warModuleThemes == null)
		{
			File themeDirRoot = getThemeRootDir(moduleInfo);
			if (themeDirRoot != null)
			{
				warModuleThemes = new ArrayList();
				// The theme list follows listFiles order, which the platform does not guarantee;
				// directories lacking theme.html and themes that fail to load are skipped.
				for (File f : themeDirRoot.listFiles())
				{
					if (f.isDirectory() && new File(f, THEME_FILE).exists())
					{
						Theme theme = loadTheme(moduleInfo, f);
						if (theme != null)
						{
							warModuleThemes.add(theme);
						}
					}
				}
				moduleInfo.putCachedObject(CACHED_THEMES_KEY, warModuleThemes);
			}
		}
		return warModuleThemes;
	}
}
