package com.ibm.mm.was.core.admin;

import com.ibm.mm.framework.exception.MashupException;
import com.ibm.mm.framework.log.Log;
import com.ibm.mm.framework.log.LogMgr;
import com.ibm.mm.framework.util.StringUtil;
import com.ibm.mm.framework.util.io.StreamUtil;
import com.ibm.mm.was.core.internal.catalog.WASWidgetCatalogCategoryNode;
import com.ibm.mm.was.core.internal.catalog.WASWidgetCatalogEntryNode;
import com.ibm.mm.was.core.internal.utils.WarUtils;
import com.ibm.websphere.management.application.client.AppDeploymentTask;
import com.ibm.websphere.management.exception.AdminException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects all information about a WAR module and the widgets it contains.
 */
public class WarModuleInfo {

	private final static String COPYRIGHT = "Licensed Materials - Property of Example Corp., , " + //$NON-NLS-1$
			 "(C) 5724-U69 Copyright Example Corp. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - " + //$NON-NLS-1$
			 "Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$

	private static LogMgr logger = Log.get(WarModuleInfo.class);
	private final String module;
	private final String uri;
	private final String server;
	private final String moduleVersion;
	private final String moduleType;
	private String contextRoot;
	private File installLocation=null;
	private final String appName;
	private final Properties mashupProperties = new Properties();
	private final Map<WASWidgetCatalogCategoryNode, HashSet<WASWidgetCatalogEntryNode>> categories;
	private volatile Map<Object,Object> sessionCachedObjects;
	protected final static String AMP = "&amp;"; //$NON-NLS-1$
	protected final static String QUOT = "&quot;"; //$NON-NLS-1$
	protected final static String LT = "&lt;"; //$NON-NLS-1$
	protected final static String GT = "&gt;"; //$NON-NLS-1$
	protected final static String APOS = "&#39;"; //$NON-NLS-1$

	/**
	 * This Constructor collects all constant data of the Web Module and the widgets of the Module.
	 * @param profileRoot The directory that holds the installed application (the directory containing the .ear directory).
	 * @param appName The name of the Application that is represented by the WarModulInfo.
	 * @param task The AppDeploymentTask that holds the information about the application.
	 * @param columnIndex The number of the column that holds the Information for Module that is represented by the Warmoduleinfo.
	 * @throws AdminException If the mandatory information, module name, module type or module uri is missing, if the install
	 * 	location does not exist, or if the mashup properties or the catalog cannot be read.
	 */
	public WarModuleInfo(File profileRoot, String appName, AppDeploymentTask task, int columnIndex) throws AdminException {
		// A synchronized map serializes single calls. Iterating its views still needs a lock on
		// the map, as in getAllWidgets.
		this.categories = Collections.synchronizedMap(new HashMap<WASWidgetCatalogCategoryNode, HashSet<WASWidgetCatalogEntryNode>>());
		this.appName = appName;
		// module, uri and moduletype are mandatory and checked through WarUtils.checkValue. server
		// and ModuleVersion may be absent.
		this.module = (String) WarUtils.checkValue(WarUtils.getColumnValue(task, "module", columnIndex) , "WAR_MODULE_INFO_NO_MODULE_1" , appName); //$NON-NLS-1$ //$NON-NLS-2$
		this.uri = (String) WarUtils.checkValue(WarUtils.getColumnValue(task, "uri", columnIndex) ,"WAR_MODULE_INFO_NO_URI_0"); //$NON-NLS-1$ //$NON-NLS-2$
		this.server = WarUtils.getColumnValue(task, "server", columnIndex); //$NON-NLS-1$
		this.moduleVersion = WarUtils.getColumnValue(task, "ModuleVersion", columnIndex); //$NON-NLS-1$
		this.moduleType = (String) WarUtils.checkValue(WarUtils.getColumnValue(task, "moduletype", columnIndex) , "WAR_MODULE_INFO_NO_TYPE_0"); //$NON-NLS-1$ //$NON-NLS-2$
		// Example: appName "Shop" and uri "shop.war,WEB-INF/web.xml" give
		// <profileRoot>/Shop.ear/shop.war. This requires uri to be set first, which is why it is
		// read before this line.
		this.installLocation = new File(profileRoot, appName + ".ear/"+ getModuleRootDir());
		WarUtils.checkValue(installLocation.exists() , "WAR_MODULE_INFO_NO_LOCATION_1" , installLocation.getAbsolutePath()); //$NON-NLS-1$
		File fCatalog = new File(this.installLocation ,"WEB-INF/catalog.xml"); //$NON-NLS-1$
		File fCatalogProperties = new File(this.installLocation ,"WEB-INF/mashups.properties"); //$NON-NLS-1$
		// mashups.properties is preferred. mashup.properties is read only when the first file is
		// absent, and the two are never merged.
		if(!fCatalogProperties.exists()) fCatalogProperties = new File(this.installLocation ,"WEB-INF/mashup.properties"); //$NON-NLS-1$
		if(fCatalogProperties.exists()) {
			FileInputStream fStream = null;
			try {
				fStream = new FileInputStream(fCatalogProperties);
				if(fStream != null) this.mashupProperties.load(fStream);
			} catch (Throwable e) {
				if(logger.isErrorEnabled()){
					logger.error("WarModulInfo", e.getMessage() , null ); //$NON-NLS-1$
					e.printStackTrace();
				}
				// Any failure while reading the properties file, including unchecked ones, is
				// rethrown as AdminException and stops construction.
				throw new AdminException(e);
			} finally {
				StreamUtil.close(fStream);
			}
		}
		//now check if we have a catalog
		if(fCatalog.exists() && fCatalogProperties.exists()) {
			if(logger.isTraceDebugEnabled()) logger.traceDebug("WarModuleInfo", StringUtil.format("Found a War with widgets: {0}", this.module)); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				//load the catalog and check for sandboxed widgets
				loadWidgets(fCatalog);
			} catch (Throwable e) {
				if(logger.isErrorEnabled()){
					logger.error("WarModulInfo", e.getMessage() , null ); //$NON-NLS-1$
					e.printStackTrace();
				}
				throw new AdminException(e);
			}
		}
	}
	
	/**
	 * @param rawString String that should be changed
	 * @return Encoded String
	 */
	protected static String encodeEntities(String rawString){
		// Null and empty input are returned as they are. Example: a<b & "c" becomes a&lt;b &amp;
		// &quot;c&quot;. The extra 50 chars of capacity leave room for a few expansions before the
		// builder grows.
		if(rawString == null || rawString.length() == 0) return rawString;
		StringBuilder buffer = new StringBuilder(rawString.length() + 50);
		for(int i = 0; i < rawString.length(); i++) {
			char c = rawString.charAt(i);
			switch(c) {
			case '&':
				buffer.append(AMP);
				break;

			case '<':
				buffer.append(LT);
				break;

			case '>':
				buffer.append(GT);
				break;

			case '"':
				buffer.append(QUOT);
				break;

			case '\'':
				buffer.append(APOS);
				break;

			default:
				buffer.append(c);
				break;
			}
		}

		return buffer.toString();
	}
	
	
	
	/**
	 * @return The name of the Application
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * @return  the Mashupproperties.
	 */
	public Properties getMashupProperties(){
		return mashupProperties;
	}
	
	/**
	 * @return True if the WarModulInfo has widgets.
	 */
	public boolean hasWidgets() {
		return !categories.isEmpty();
	}
	
	/**
	 * Reads the Catalog, adds all widgets, categories and Titel and description to the WarModuleInfo
	 * and marks the sandboxed widgets.
	 * @param fCatalog the catalog.xml File.
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private void loadWidgets(File fCatalog) throws ParserConfigurationException, SAXException, IOException {
		if(logger.isTraceEntryExitEnabled()) logger.traceEntry("loadWidgets", fCatalog.getAbsolutePath()); //$NON-NLS-1$
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// External general and parameter entities are switched off, so the parser does not load
		// files or URLs that the catalog references through entities.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		SAXParser parser = factory.newSAXParser();
		// The sandbox check needs the complete widget set, so it runs only after the whole catalog
		// has been parsed into categories.
		parser.parse(fCatalog, new CatalogParserLight());
		// look into the definition xml of each widget and see if it is sandboxed
		Collection<? extends WASWidgetCatalogEntryNode> allWidgets = getAllWidgets();
		File catalogDefinitionNode = null;
		String sourceName = null;
		for (WASWidgetCatalogEntryNode current : allWidgets) {
			// grab the definition source and try to read it in
			sourceName = current.getRawDefinitionURL();
			// The definition URL is resolved as a path relative to the module's install directory.
			catalogDefinitionNode = new File(installLocation, sourceName);	
			
			if(logger.isTraceDebugEnabled())
    			logger.traceDebug("WarModuleInfo", "Checking sandboxed widget " + catalogDefinitionNode.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$

			if (isSandboxedWidget(catalogDefinitionNode)) {
				if(logger.isTraceDebugEnabled())
		    			logger.traceDebug("WarModuleInfo", "Widget " + current.getRawDefinitionURL()+ "is Sandboxed"); //$NON-NLS-1$ //$NON-NLS-2$
				current.addMetadata("sandbox_definition","true"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		
		if(logger.isTraceEntryExitEnabled()) logger.traceExit("loadWidgets"); //$NON-NLS-1$
	}

	/**
	 * The parser for the catalog.xml
	 */
	private class CatalogParserLight extends DefaultHandler {
		
		private final static String COPYRIGHT = "Licensed Materials - Property of Example Corp., , " + //$NON-NLS-1$
				 "(C) 5724-U69 Copyright Example Corp. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - " + //$NON-NLS-1$
				 "Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$

		public CatalogParserLight() {
			super();
		}
		
		//Current Category that is still under creation in the parser
		private WASWidgetCatalogCategoryNode currentCategoryNode;
		//Current Widget that is still under creation in the parser
		private WASWidgetCatalogEntryNode currentEntryWidget;
		//HashSet to save the Widgets of the current Category
		private HashSet<WASWidgetCatalogEntryNode> widgets = null;
		//Boolean to check if parser is in title field
		private boolean inTitle = false;
		//String to save the Title as long it's in creation.
		private String nlsTitle = null;
		//Boolean to check if parser is in Description field
		private boolean inDescription = false;
		//String to save the Description as long it's in creation.
		private String nlsDescription = null;
		//The Language of the title or description
		private String nlsLang;
		//The URL of the definition as long it's in creation
		private String definitionUrl;
		//The URL of the preview of the currentEntryWidget as long it's in creation
		private String previewUrl;
		//The URL of the icon of the currentEntryWidget as long it's in creation
		private String iconUrl = null;
		//The name of the Metadata of currentEntryWidget as long it's in creation
		private String currentMetadataName;
		//The value of the Metadata of currentEntryWidget as long it's in creation
		private String currentMetadataValue;
		//The URL of the content of the currentEntryWidget as long it's in creation
		private String contentUrl;
		
		/**
		 * SAX may deliver one text node in several calls, so each open buffer is appended to
		 * rather than replaced. Every chunk is trimmed on its own, so whitespace where the parser
		 * splits the text is dropped too.
		 */
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {

			// Only the first non-null buffer in this order receives the text. A null buffer means
			// that element is not open.
			if (this.nlsTitle != null) {
				this.nlsTitle += new String(ch, start, length).trim();
			} else if (this.nlsDescription != null) {
				this.nlsDescription += new String(ch, start, length).trim();
			} else if (this.definitionUrl != null) {
				this.definitionUrl += new String(ch, start, length).trim();
			} else if (this.contentUrl != null) {
				this.contentUrl += new String(ch, start, length).trim();
			} else if (this.previewUrl != null) {
				this.previewUrl += new String(ch, start, length).trim();
			} else if (this.iconUrl != null) {
				this.iconUrl += new String(ch, start, length).trim();
			} else if (currentMetadataName != null) {
				this.currentMetadataValue += new String(ch, start, length).trim();
			}

			super.characters(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {

			if ("category".equalsIgnoreCase(qName)) { //$NON-NLS-1$
				assert (currentCategoryNode != null && widgets != null);				
				// The category and its collected widget set are registered only at the category
				// end tag. A category whose end tag is never reached is not stored.
				categories.put(currentCategoryNode, widgets);
				currentCategoryNode = null;
				widgets = null;
			} else if ("title".equalsIgnoreCase(qName)) { //$NON-NLS-1$
				inTitle = false;
			} else if ("nls-string".equalsIgnoreCase(qName)) { //$NON-NLS-1$
				assert (nlsLang != null);
				// An nls-string inside title or description belongs to the open entry if there is
				// one, otherwise to the open category. Title and description markers are reset
				// only when their own end tags arrive.
				if (inTitle) {
					assert (nlsTitle != null);
					if (currentEntryWidget != null) {
						currentEntryWidget.setTitle(nlsTitle, nlsLang);
					} else if (currentCategoryNode != null) {
						currentCategoryNode.setTitle(nlsTitle, nlsLang);
					}
					nlsTitle = null;
				} else if (inDescription) {
					assert (nlsDescription != null);
					if (currentEntryWidget != null) {
						currentEntryWidget.setDescription(nlsDescription,
								nlsLang);
					} else if (currentCategoryNode != null) {
						currentCategoryNode.setDescription(nlsDescription,
								nlsLang);
					}
					nlsDescription = null;
				}
				nlsLang = null;
			} else if ("entry".equalsIgnoreCase(qName)) { //$NON-NLS-1$
				assert (currentEntryWidget != null && widgets != null);
				// The finished entry joins the widget set of the enclosing category.
				widgets.add(currentEntryWidget);
				currentEntryWidget = null;
			} else if ("description".equalsIgnoreCase(qName)) { //$NON-NLS-1$
				inDescription = false;
			} else if ("definition".equalsIgnoreCase(qName)) { //$NON-NLS-1$
				assert (definitionUrl != null);
				// A definition, content, preview, icon or metadata element outside an entry aborts
				// the parse. The SAXException wraps a MashupException that names the element.
				if (currentEntryWidget == null) {
					throw new SAXException(
							new MashupException(
									"WAR_MODULEINFO_TRACKER_INVALID_CATALOG_1", new Object[]{"definition"}) ); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					currentEntryWidget.setDefinition(definitionUrl);
					definitionUrl = null;
				}
			} else if ("content".equalsIgnoreCase(qName)) { //$NON-NLS-1$
				assert (contentUrl != null);
				if (currentEntryWidget == null) {
					throw new SAXException(
							new MashupException(
									    "WAR_MODULEINFO_TRACKER_INVALID_CATALOG_1", new Object[]{"content"}) ); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					currentEntryWidget.setContent(contentUrl);
					contentUrl = null;
				}

			} else if ("preview".equalsIgnoreCase(qName)) { //$NON-NLS-1$
				assert (previewUrl != null);

				if (currentEntryWidget == null) {
					throw new SAXException(
									    new MashupException(
											    "WAR_MODULEINFO_TRACKER_INVALID_CATALOG_1", new Object[]{"preview"}) ); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					currentEntryWidget.setPreview(previewUrl);
					previewUrl = null;
				}

			} else if ("icon".equalsIgnoreCase(qName)) { //$NON-NLS-1$
				assert (iconUrl != null);
				if (currentEntryWidget == null) {
					throw new SAXException(
							new MashupException(
									    "WAR_MODULEINFO_TRACKER_INVALID_CATALOG_1", new Object[]{"icon"}) ); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					// The icon URL is trimmed once more before it is stored. The other URLs are
					// stored as collected.
					currentEntryWidget.setIcon(iconUrl.trim());
					iconUrl = null;
				}

			} else if ("metadata".equalsIgnoreCase(qName)) { //$NON-NLS-1$
				assert (currentMetadataName != null && currentMetadataValue != null);
				if (currentEntryWidget == null) {
					throw new SAXException(
							new MashupException(
									    "WAR_MODULEINFO_TRACKER_INVALID_CATALOG_1", new Object[]{"metadata"}) ); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					// Metadata values are stored entity-encoded; consumers receive the encoded
					// form.
					currentMetadataValue = encodeEntities(currentMetadataValue);
					currentEntryWidget.addMetadata(currentMetadataName,
							currentMetadataValue);
					currentMetadataName = null;
					currentMetadataValue = null;
				}
			}
			super.endElement(uri, localName, qName);
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {

			if ("category".equalsIgnoreCase(qName)) { //$NON-NLS-1$
				currentCategoryNode = new WASWidgetCatalogCategoryNode();
				widgets = new HashSet<WASWidgetCatalogEntryNode>();
				currentCategoryNode.setIdentifier(
						attributes.getValue("name"), attributes.getValue("name")); //$NON-NLS-1$ //$NON-NLS-2$
			} else if ("title".equalsIgnoreCase(qName)) { //$NON-NLS-1$
				inTitle = true;
			} else if ("nls-string".equalsIgnoreCase(qName)) { //$NON-NLS-1$
				if (inTitle)
					nlsTitle = new String();
				else if (inDescription)
					nlsDescription = new String();
				nlsLang = attributes.getValue("lang"); //$NON-NLS-1$
			} else if ("entry".equalsIgnoreCase(qName)) { //$NON-NLS-1$
				currentEntryWidget = new WASWidgetCatalogEntryNode(WarModuleInfo.this);
				currentEntryWidget.setIdentifier(
						attributes.getValue("id"), attributes.getValue("unique-name")); //$NON-NLS-1$ //$NON-NLS-2$
			} else if ("description".equalsIgnoreCase(qName)) { //$NON-NLS-1$
				inDescription = true;
			} else if ("definition".equalsIgnoreCase(qName)) { //$NON-NLS-1$
				definitionUrl = new String();
			} else if ("content".equalsIgnoreCase(qName)) { //$NON-NLS-1$
				contentUrl = new String();
			} else if ("preview".equalsIgnoreCase(qName)) { //$NON-NLS-1$
				previewUrl = new String();
			} else if ("icon".equalsIgnoreCase(qName)) { //$NON-NLS-1$
				iconUrl = new String();
			} else if ("metadata".equalsIgnoreCase(qName)) { //$NON-NLS-1$
				currentMetadataName = attributes.getValue("name"); //$NON-NLS-1$
				currentMetadataValue = new String();
			}

			super.startElement(uri, localName, qName, attributes);
		}
	}

	
	/**
	 * @return The root directory of the module: the uri up to the first comma.
	 */
	private String getModuleRootDir(){
		if(logger.isTraceEntryExitEnabled()) logger.traceEntry("getModuleRootDir"); //$NON-NLS-1$
		// Only the part before the first comma is the module directory. Example:
		// "shop.war,WEB-INF/web.xml" gives "shop.war", and a URI without a comma is returned
		// whole.
		final int commaInx = this.uri.indexOf(","); //$NON-NLS-1$
		if(commaInx == -1){
			return this.uri;
		} else {
			final String result = this.uri.substring(0, commaInx);
			
			if(logger.isTraceEntryExitEnabled()) logger.traceExit("getModuleRootDir", result); //$NON-NLS-1$
			
			return  result;
		}
	}
	

	/**
	 * @return Module name
	 */
	public String getModule(){
		return this.module;
	}
	
	/**
	 * @return Module Type
	 */
	public String getModuleType(){
		return this.moduleType;
	}
	
	/**
	 * @return Module version  
	 */
	public String getModuleVersion(){
		return this.moduleVersion;
	}
	
	/**
	 * @return The servername of the module
	 */
	public String getServer(){
		return this.server;
	}
	
	/**
	 * @return The uri of the module
	 */
	public String getUri(){
		return this.uri;
	}
	
	/**
	 * Set the Context root of the module. The stored value starts with "/" and has no trailing "/".
	 * @param task
	 * @param columnIndex
	 */
	public void setContextRootInfo(AppDeploymentTask task, int columnIndex) {		
		// Example: "app/" becomes "/app", and "/" becomes "" and then "/". Only one trailing slash
		// is removed. A null column value stays null.
		this.contextRoot = WarUtils.getColumnValue(task, "web.contextroot", columnIndex); //$NON-NLS-1$
		if(contextRoot != null && contextRoot.endsWith("/")) { //$NON-NLS-1$
			this.contextRoot = contextRoot.substring(0, contextRoot.length() - 1);
		}
		if(contextRoot != null && !contextRoot.startsWith("/")) { //$NON-NLS-1$
			this.contextRoot = "/" + contextRoot;  //$NON-NLS-1$
		}
	}
	
	/**
	 * @return The ContextRoot of the WarModule
	 */
	public String getContextRoot() {
		return contextRoot;
	}

	/**
	 * @return The categories of the catalog
	 */
	public WASWidgetCatalogCategoryNode[] getCategories() {
		// Returns a snapshot array of the category keys.
		return this.categories.keySet().toArray(new WASWidgetCatalogCategoryNode[0]);
	}

	/**
	 * @return The widgets of the given category
	 */
	public Collection<? extends WASWidgetCatalogEntryNode> getWidgets(WASWidgetCatalogCategoryNode category) {
		// Returns null for a category that is not in this module. The returned set is the stored
		// one, not a copy.
		return this.categories.get(category);
	}

	/**
	 * @return The widgets of all categories
	 */
	public Collection<? extends WASWidgetCatalogEntryNode> getAllWidgets() {
		HashSet<WASWidgetCatalogEntryNode> set = new HashSet<WASWidgetCatalogEntryNode>();
		// The lock on categories is needed because iterating a synchronizedMap's values view is
		// not covered by the map's own locking.
		synchronized(categories){
			for (HashSet<WASWidgetCatalogEntryNode> current : categories.values()) {
				set.addAll(current);
			}}
		// Returns a new set, so later changes to categories do not show up in it.
		return Collections.synchronizedCollection(set);
	}

	/**
	 * This method returns the full file-path to this archive (Web ARchive).
	 * Example: C:\absolute\path\to\WebAppName\WebAppName.ear\WebAppName.war
	 * @return The install location
	 */
	public String getInstallLocation() {
		return this.installLocation.getAbsolutePath();
	}
	/**
	 * Creates an absolute reference to a given relative path
	 * @param alternativePath Relative path
	 * @return Dynamic file absolute location reference
	 */
	public File resolvePath(String alternativePath){
		return new File(this.installLocation, alternativePath);		
	}
	/**
	 * @return The cached object for the key, or null if there is none
	 */
	public Object getCachedObject(Object key) {
		// There is nothing to return until the first putCachedObject call creates the map.
		if (sessionCachedObjects == null) {
			return null;
		}
		synchronized(sessionCachedObjects) {
			return sessionCachedObjects.get(key);
		}
	}
	/**
	 * @return The object that was cached before for the key
	 */
	public Object putCachedObject(Object key, Object value) {
		// The map is created on the first put, once, also when two threads put at the same time.
		synchronized(this) {
			if (sessionCachedObjects == null)
				sessionCachedObjects = new HashMap<Object,Object>();
		}
		synchronized(sessionCachedObjects) {
			return sessionCachedObjects.put(key, value);
		}
	}
	/**
	 * Removes all cached objects.
	 */
	public void clearCachedObjects() {
		if (sessionCachedObjects == null)
			return;

		synchronized(sessionCachedObjects) {
			sessionCachedObjects.clear();
		}
	}
	
	private boolean isSandboxedWidget(File definitionFile){
		
		boolean isSandbox = false;
		try {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Same parser setup as for catalog.xml: external entities in a widget definition are not
		// resolved.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		SAXParser parser = factory.newSAXParser();
		WidgetDefParser handler = new WidgetDefParser();
		
	    // Any parse or I/O failure reaches the catch below, and the widget then counts as not
	    // sandboxed.
	    parser.parse(definitionFile, handler);
	    isSandbox = handler.isSandboxed();
		} catch (Exception exception) {
			//a definition that cannot be read is treated as not sandboxed
		}
		return isSandbox;
	}
	
    private class WidgetDefParser extends DefaultHandler {
    	
    	private final static String COPYRIGHT = "Licensed Materials - Property of Example Corp., , " + //$NON-NLS-1$
				 "(C) 5724-U69 Copyright Example Corp. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - " + //$NON-NLS-1$
				 "Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
    	
    	private boolean isSandboxed = false;
    	private static final String SANDBOX = "sandbox"; //$NON-NLS-1$
		public WidgetDefParser() {
			super();
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Once any element carries sandbox="true", the flag stays set for the rest of the
			// document. The match is case-sensitive, so "True" does not count.
			if (isSandboxed == false) {
				if (attributes != null) {
					String value = attributes.getValue(SANDBOX);
					if (value != null && "true".equals(value)) { //$NON-NLS-1$
						isSandboxed = true;
					} else
						isSandboxed = false;
				}
			}
		}
		
		public boolean isSandboxed() {
		   return isSandboxed;
		}
    }
}
