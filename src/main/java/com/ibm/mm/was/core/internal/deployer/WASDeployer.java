/*
 * Deploys widget web archives on the application server and registers their widgets. deployWidget
 * reads deployment options from one of two sources. With an archive they come from its properties
 * file and its catalog.xml, which CatalogWidgetEntryParser parses into DeployOptions; without one
 * they come from the request parameters. shouldDeployWar then decides whether WarWidgetsTracker
 * installs or updates the application. After a successful deployment the code waits briefly for
 * the application to run, adds each widget to a user palette unless the content shelf is in hub
 * mode, and fills the DeploymentResult with one Atom catalog entry per processed widget. On a
 * cluster timeout it reports instead one entry built from the archive's own catalog, when that
 * catalog lists widgets.
 */
package com.ibm.mm.was.core.internal.deployer;

import com.ibm.content.operations.registry.api.Context;
import com.ibm.mashups.MetaData;
import com.ibm.mashups.ObjectID;
import com.ibm.mashups.widget.WidgetDefinitionNode;
import com.ibm.mashups.widget.WidgetURLReferenceOptions;
import com.ibm.mm.framework.Platform;
import com.ibm.mm.framework.log.Log;
import com.ibm.mm.framework.log.LogMgr;
import com.ibm.mm.framework.rest.next.ContextUtil;
import com.ibm.mm.framework.util.JarUtils;
import com.ibm.mm.framework.util.StringUtil;
import com.ibm.mm.was.core.admin.WarAppInfo;
import com.ibm.mm.was.core.admin.WarModuleInfo;
import com.ibm.mm.was.core.admin.WarWidgetsTracker;
import com.ibm.mm.was.core.internal.catalog.WASWidgetCatalogEntryNode;
import com.ibm.mm.was.core.internal.catalog.WidgetObjectIDImpl;
import com.ibm.mm.was.core.registry.WarWidgetProcessor;
import com.ibm.mm.widgets.deployment.AbstractIWidgetDeployer;
import com.ibm.mm.widgets.deployment.DeployConstants;
import com.ibm.mm.widgets.deployment.DeployException;
import com.ibm.mm.widgets.deployment.DeploymentResult;
import com.ibm.mm.widgets.deployment.IWidgetDeployer;
import com.ibm.mm.widgets.registry.LocalWidgetRegistry;
import com.ibm.mm.widgets.registry.WidgetRegistryException;
import com.ibm.ws.security.core.SecurityContext;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Widget deployer for the application server. deployWidget is its only public method, and every
 * other method of the class is a private step that it calls.
 */
public class WASDeployer extends AbstractIWidgetDeployer implements
		IWidgetDeployer, DeployConstants {

	/** log & trace utility */
	private static LogMgr logger = Log.get(
			"com.ibm.mm.was.core.resources.Messages",
			WASDeployer.class);

	/**
	 * Prepended to every contextRoot read from an archive, so a root of "myapp" and a root of
	 * "/myapp" both become "/widgets/myapp".
	 */
	public static final String WIDGET_CONTEXT_ROOT_PREFIX = "/widgets"; //$NON-NLS-1$

	/**
	 * SAX handler that collects from one catalog.xml the widget ids, the definition URL, titles
	 * and descriptions per locale, the icon, the preview and the metadata. startElement sets state
	 * flags and endElement clears them, while characters routes each text chunk by those flags;
	 * one instance serves one parse.
	 */
	private class CatalogWidgetEntryParser extends DefaultHandler {
		/**
		 * Stays null until the first entry element, so a catalog without entries yields null here
		 * and not an empty list.
		 */
		private List<ObjectID> widgetIds = null;
		/**
		 * Sticky: once any definition starts with "/", it stays true for the rest of the parse.
		 */
		private boolean isAbsoluteUrl = false;
		/**
		 * Text gathered by characters since the last end tag; endElement drops it after every
		 * element.
		 */
		private StringBuilder _currentCharBuffer = null;
		/**
		 * Keyed by the lang attribute of each nls-string inside a title element.
		 */
		private HashMap<String, String> titles = new HashMap<String, String>();
		private HashMap<String, String> descriptions = new HashMap<String, String>();
		/**
		 * Keyed by the name attribute of each metadata element; a name whose element has no text
		 * keeps "".
		 */
		private HashMap<String, String> metadata = new HashMap<String, String>();
		private String definitionURL = null;
		private String icon = null;
		private String preview = null;
		/**
		 * Title and description text is captured only while this flag or startedDescription is set
		 * together with inNLSString, that is, inside an nls-string nested in the element.
		 */
		boolean startedTitle = false;
		boolean startedDescription = false;
		private String currentLocale;
		private String currentName;
		/**
		 * Per-element accumulators. SAX may deliver one text node in several characters calls, so
		 * the pieces are joined here and then cleared at the matching end tag.
		 */
		private String currentDesc = null;
		private String currentTitle = null;
		private String currentIcon = null;
		private String currentPreview = null;
		private String currentValue = null;
		boolean inNLSString = false;
		boolean inDefinition = false;
		boolean inContent = false;
		boolean inPreview = false;
		boolean inIcon = false;
		boolean inMetadata = false;

		public void startElement(String uri, String localname, String qname,
				Attributes attributes) throws SAXException {
			// Names are compared case-insensitively against the qualified name, so a prefixed
			// element such as cat:title matches no branch.
			if ("entry".equalsIgnoreCase(qname)) { //$NON-NLS-1$

				if (widgetIds == null) {
					widgetIds = new ArrayList<ObjectID>(5);
				}
				// Each entry adds one id built from its id and unique-name attributes; a missing
				// attribute gives null for that part.
				widgetIds.add(new WidgetObjectIDImpl(attributes.getValue("id"),
						attributes.getValue("unique-name"))); //$NON-NLS-1$ //$NON-NLS-2$

			}

			if ("title".equalsIgnoreCase(qname)) { //$NON-NLS-1$
				startedTitle = true;
			} else if ("description".equalsIgnoreCase(qname)) { //$NON-NLS-1$
				startedDescription = true;
			}

			else if ("nls-string".equalsIgnoreCase(qname)) { //$NON-NLS-1$
				// A missing lang attribute leaves the locale null, and the text is then stored
				// under a null key.
				currentLocale = attributes.getValue("lang");
				inNLSString = true;
			}

			else if ("definition".equalsIgnoreCase(qname)) {
				inDefinition = true;
			}

			else if ("content".equalsIgnoreCase(qname)) {
				inContent = true;
			}

			else if ("preview".equalsIgnoreCase(qname)) {
				inPreview = true;
			}

			else if ("icon".equalsIgnoreCase(qname)) {
				inIcon = true;
			}

			else if ("metadata".equalsIgnoreCase(qname)) {
				inMetadata = true;
				// The name goes into the map with an empty value at once, so a metadata element
				// without text still appears in the map.
				currentName = attributes.getValue("name");
				this.metadata.put(currentName, "");
			}
		}

		/**
		 * Returns the live map and not a copy; getDeployOptions hands this same instance to
		 * DeployOptions.
		 */
		public HashMap getTitles() {
			return this.titles;
		}

		public HashMap getDescriptions() {
			return this.descriptions;
		}

		public HashMap getMetadata() {
			return this.metadata;
		}

		public void endElement(String uri, String localname, String qname)
				throws SAXException {

			if ("definition".equalsIgnoreCase(qname)) {
				// The buffer holds all text since the previous end tag, trimmed, and is null when
				// there was none. A leading "/" marks the definition URL as absolute, and
				// getDeployOptions rejects that.
				String url = _currentCharBuffer == null ? "" : _currentCharBuffer.toString().trim();
				this.definitionURL = url;

				if (url.startsWith("/")) {
					this.isAbsoluteUrl = true;
				}
			}

			if ("title".equalsIgnoreCase(qname)) {
				startedTitle = false;
			} else if ("description".equalsIgnoreCase(qname)) {
				startedDescription = false;
			} else if ("nls-string".equalsIgnoreCase(qname)) { //$NON-NLS-1$
				inNLSString = false;
				currentDesc = null;
				currentTitle = null;
			} else if ("definition".equalsIgnoreCase(qname)) { //$NON-NLS-1$
				inDefinition = false;
			} // End of content element
			else if ("content".equalsIgnoreCase(qname)) { //$NON-NLS-1$
				inContent = false;

			} else if ("preview".equalsIgnoreCase(qname)) {
				// Clearing the accumulator makes a later preview element replace the stored value
				// instead of extending it, so the last preview in the document wins; icon and
				// metadata below work the same way.
				inPreview = false;
				this.currentPreview = null;
			} else if ("icon".equalsIgnoreCase(qname)) {
				inIcon = false;
				this.currentIcon = null;
			} else if ("metadata".equalsIgnoreCase(qname)) {
				inMetadata = false;
				this.currentValue = null;
			}

			// Runs after every end tag and not at start tags, so the buffer also holds any
			// whitespace that came before a start tag; the trim in the definition branch removes
			// it.
			endCharBuffer();

		}

		public void startCharBuffer() {
			_currentCharBuffer = new StringBuilder();
		}

		public void endCharBuffer() {
			_currentCharBuffer = null;
		}

		public StringBuilder getCharBuffer() {
			return _currentCharBuffer;
		}

		/**
		 * Every chunk goes into the shared buffer, then into at most one field: title first, then
		 * description, icon, preview and metadata, in that order of precedence.
		 */
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// accumulate 'definition' text
			if (getCharBuffer() == null) {
				startCharBuffer();
			}
			getCharBuffer().append(ch, start, length);

			if ((startedTitle && this.inNLSString)) {

				String text = new String(ch, start, length);

				// The map entry is rewritten after each chunk, so it always holds the trimmed text
				// seen so far; the chunks " Hello" and " World " end as "Hello World".
				if (this.currentTitle != null) {
					String previousTitle = this.currentTitle;
					this.currentTitle = previousTitle + text;
				} else {
					this.currentTitle = text;
				}

				// strip out the whitespace

				this.titles.put(this.currentLocale, this.currentTitle.trim());

			} else if ((startedDescription && this.inNLSString)) {

				String text = new String(ch, start, length);

				if (this.currentDesc != null) {
					String previousDesc = this.currentDesc;
					this.currentDesc = previousDesc + text;
				} else {
					this.currentDesc = text;
				}

				// strip out the whitespace

				this.descriptions.put(this.currentLocale, this.currentDesc
						.trim());

			} else if (inIcon) {

				String text = new String(ch, start, length);

				// Unlike titles, each chunk is trimmed before it is joined, so whitespace at chunk
				// borders is dropped: the chunks "a " and "b" give "ab".
				if (this.currentIcon != null) {
					String previousIcon = this.currentIcon;
					this.currentIcon = previousIcon + text.trim();
				} else {
					this.currentIcon = text.trim();
				}

				// Updated after every chunk, so the field holds the joined text of the current
				// icon element.
				this.icon = this.currentIcon;

			}

			else if (inPreview) {

				String text = new String(ch, start, length);

				if (this.currentPreview != null) {
					String previousPreview = this.currentPreview;
					this.currentPreview = previousPreview + text.trim();
				} else {
					this.currentPreview = text.trim();
				}

				this.preview = this.currentPreview;

			}

			else if (inMetadata) {

				String text = new String(ch, start, length);

				// Same joining as for icons; the map entry under currentName is rewritten after
				// each chunk.
				if (this.currentValue != null) {
					String previousValue = this.currentValue;
					this.currentValue = previousValue + text.trim();
				} else {
					this.currentValue = text.trim();
				}

				this.metadata.put(this.currentName, this.currentValue);

			}

		}

		/**
		 * Gets the widgetIds.
		 * 
		 * @return Returns a List of ObjectID objects, or null if there were no
		 *         ids.
		 */
		public List<ObjectID> getWidgetIds() {
			return this.widgetIds;
		}


		/**
		 * 
		 * @return Returns true if we found an absolute definition URL
		 */
		public boolean isAbsoluteUrl() {
			return this.isAbsoluteUrl;
		}

		/**
		 * 
		 * @return Returns definition URL, or null
		 */
		public String getDefinitionURL() {
			return this.definitionURL;
		}

		/**
		 * Null until text is seen inside an icon element; text made only of whitespace gives an
		 * empty string.
		 */
		public String getIcon() {
			return this.icon;
		}

		public String getPreview() {
			return this.preview;
		}
	}

	/**
	 * Helper class used for storing deployment options and getting them packed
	 * up in one package.
	 * 
	 */
	private class DeployOptions {
		/**
		 * Holds "/widgets" plus the archive's root, or null for requests without an archive and
		 * for archives whose properties lack contextRoot.
		 */
		String contextRoot = null;
		String componentName = null;
		String componentVersion = null;

		boolean forceDeploy = false;
		boolean onlyDeploy = false;
		/**
		 * True only when the options came from an uploaded archive; shouldDeployWar requires it on
		 * every path that returns true.
		 */
		boolean haveWarFile = false;
		/**
		 * Null without an archive, without a catalog.xml, or with a catalog that has no entry
		 * element.
		 */
		List<ObjectID> widgetIds = null;
		boolean isAbsoluteUrl = false;
		String definitionUrl = null;

		HashMap<String, String> titles = null;
		HashMap<String, String> descriptions = null;
		String icon = null;
		String preview = null;

		HashMap<String, String> metadata = null;

		public DeployOptions(String contextRoot, String componentName,
				String componentVersion, boolean forceDeploy,
				boolean onlyDeploy, boolean haveWarFile, List<ObjectID> widgetIds) {
			// A null root stays null; otherwise a "/" is inserted only when the root lacks one, so
			// "app" and "/app" give the same result.
			if (contextRoot != null) {
				this.contextRoot = new StringBuilder(
						WASDeployer.WIDGET_CONTEXT_ROOT_PREFIX).append(
						(!contextRoot.startsWith("/") ? "/" : "")).append(
						contextRoot).toString();
			}
			this.componentName = componentName;
			this.componentVersion = componentVersion;
			this.forceDeploy = forceDeploy;
			this.onlyDeploy = onlyDeploy;
			this.haveWarFile = haveWarFile;
			this.widgetIds = widgetIds;
		}

		public List getWidgetIDs() {
			return this.widgetIds;
		}

		public String getDefinitionUrl() {
			return this.definitionUrl;
		}

		public void setDefinitionUrl(String definitionUrl) {
			this.definitionUrl = definitionUrl;
		}

		public HashMap<String, String> getTitles() {
			return this.titles;
		}

		public HashMap<String, String> getDescriptions() {
			return this.descriptions;
		}

		public void setTitles(HashMap titles) {
			this.titles = titles;
		}

		public void setDescriptions(HashMap descriptions) {
			this.descriptions = descriptions;
		}

		public String getIcon() {
			return this.icon;
		}

		public String getPreview() {
			return this.preview;
		}

		public HashMap getMetadata() {
			return this.metadata;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		public void setPreview(String preview) {
			this.preview = preview;
		}

		public void setMetadata(HashMap metadata) {
			this.metadata = metadata;
		}

	}

	/**
	 * Deploys a widget.
	 * 
	 * The widget archive is installed or updated when needed. Unless only
	 * deployment was requested, the widgets are then added to the user
	 * palette and their catalog entry feeds are added to the result.
	 */
	public synchronized void deployWidget(Context context,
			HashMap<String, String> parameters,
			final DeploymentResult result, final File contentsFile)
			throws DeployException {
		final String METHOD_NAME = "deployWidget";

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(METHOD_NAME, new Object[] { context, parameters,
					contentsFile });
		}

		try {
			boolean failedToUpdatePalette = false;

			// Reads the options from the archive or from the request parameters; an unreadable
			// archive or catalog, or an absolute definition URL, ends here with a DeployException.
			DeployOptions deployOptions = getDeployOptions(contentsFile,
					parameters);
			// Rejects a missing component name before anything is installed, because the tracker
			// lookup below is keyed by that name.
			checkComponentNameNullAndLength(deployOptions);

			// If we got here, we're ok for now
			result.setSuccess();

			// Get application information for this widget archive, if any

			WarAppInfo warAppInfo = WarWidgetsTracker
					.getInstance().getAppInfo(deployOptions.componentName);

			// Make sure the application wasn't stopped but remains active so
			// that we can update it.
			try {
				if (warAppInfo != null && !warAppInfo.isRunning()) {
					warAppInfo.startApplication(null);
				}
			} catch (Throwable e) {
				// best effort, ignore
			}

			// Should we deploy the archive? We need to check the war file
			// version with what's already deployed and also
			// check to see if there are any duplicate widget identifiers

			boolean shouldDeployWar = shouldDeployWar(warAppInfo, deployOptions);
			// False means the installed version is kept; the palette and catalog steps below still
			// run for it.
			if (shouldDeployWar) {

				// A missing setting counts as "true", and any other value selects the branch that
				// deploys under the caller's own identity.
				if ("true"
						.equalsIgnoreCase(Platform.getInstance()
								.getConfigService().getString(
										"com.ibm.mashups.openDeployment",
										"true"))) {

					deployWidgetWarWhenOpenDeploymentIsTrue(result,
							contentsFile, deployOptions, warAppInfo);

					// On a cluster timeout, report the catalog entry built
					// from the archive, when its catalog has one
					if (result.isClusterTimeout() && deployOptions.getWidgetIDs() != null) {
						result.addCatalogEntryFeed(getCatalogFeed(deployOptions));
					}
				} else {

					// Only this path can turn an admin error into failedToUpdatePalette, which
					// becomes the informational DeployException below.
					failedToUpdatePalette = deployWidgetWarWhenOpenDeploymentIsFalse(
							result, contentsFile, deployOptions, warAppInfo,
							failedToUpdatePalette);

				}

			}

			// OK, deployed the widget, now add them to the appropriate palettes
			// if requested
			if (result.isSuccess() && !deployOptions.onlyDeploy
					&& !result.isClusterTimeout()) {

				// Fetches the info again instead of reusing warAppInfo, since the install or
				// update may have replaced it, and waits briefly for the application to start.
				WarAppInfo updatedWarAppInfo = checkUpdatedWarAppInfoNotNullAndRunning(
						deployOptions, WarWidgetsTracker
								.getInstance().getAppInfo(
										deployOptions.componentName));
				// Add the widgets to their category palette
				synchronized (updatedWarAppInfo.getModules()) {
					// Walks the modules while holding the modules list's monitor, the same lock
					// that checkForDuplicateWidgetIds takes.
					for (Iterator i = updatedWarAppInfo.getModules().iterator(); i
							.hasNext();) {
						WarModuleInfo warModuleInfo = (WarModuleInfo) i.next();
						String categoryName = parameters
								.get("category");
						for (Iterator j = warModuleInfo.getAllWidgets()
								.iterator(); j.hasNext();) {
							WASWidgetCatalogEntryNode wasWidgetCatalogEntryNode = (WASWidgetCatalogEntryNode) j
									.next();
							String widgetId = wasWidgetCatalogEntryNode
									.getObjectID().getIdentifier();

							if (logger.isTraceDebugEnabled()) {
								logger.traceDebug(METHOD_NAME, StringUtil
										.format("Deploying Widget {0}", widgetId)); //$NON-NLS-1$
							}
							// A parameter named after the widget id overrides the shared category:
							// parameters {category=Tools, w1=Charts} put widget w1 in Charts and
							// every other widget in Tools.
							String localWidgetCategoryName = parameters
									.get(widgetId);
							if (localWidgetCategoryName == null) {
								localWidgetCategoryName = categoryName;
							}

							// Read once per widget; with the default "hub", no widget is added to
							// any user palette.
							String contentShelfMode = Platform.getInstance()
									.getConfigService().getString(
											"com.ibm.mashups.builder.contentShelf.mode",
											"hub");
							if ((!contentShelfMode
									.equalsIgnoreCase("hub"))) {
								LocalWidgetRegistry
										.getInstance()
										.addWidgetToUserPalette(
												ContextUtil.getRequest(context),
												ContextUtil
														.getResponse(context),
												widgetId, localWidgetCategoryName);
							}
						}
					}
				}

				if (logger.isTraceEntryExitEnabled()) {
					logger.traceExit(METHOD_NAME, true);
				}

				// Thrown only after the palettes were updated, so those changes remain; the
				// catalog entry feeds below are then not built.
				if (failedToUpdatePalette) {

					throw new DeployException(
							"DEPLOY_INFO_UPDATED_PALETTE___COULD_NOT_UPDATE_WAR", //$NON-NLS-1$
							(Object[]) null, "com.ibm.mm.was.core.resources.Messages", //$NON-NLS-1$
							this.getClass().getClassLoader());

				}

				// The refreshed info: after an update the info fetched before deployment still
				// names the old modules.
				final WarWidgetProcessor warProcessor = new WarWidgetProcessor(
						updatedWarAppInfo, context);

				// Yields the widget definition nodes of the refreshed application, which become
				// the result's catalog feeds.
				final Collection c = warProcessor
						.processWidgets(ContextUtil.getRequest(context));

				// Clear the catalog feeds collected so far before adding the
				// feeds of the processed widgets
				result.resetCatalogFeed();

				for (Iterator cI = c.iterator(); cI.hasNext();) {
					WidgetDefinitionNode wDefNode = (WidgetDefinitionNode) cI
							.next();

					MetaData widgetMetaData = null;
					// Only URL-referenced definitions carry metadata from the archive; every other
					// node passes null to buildCatalogEntryFeed.
					if (wDefNode instanceof WidgetURLReferenceOptions) {
						// get the meta data from the WAR
						WidgetURLReferenceOptions urlOptions = (WidgetURLReferenceOptions) wDefNode;
						widgetMetaData = urlOptions
								.getURLReferenceMetaData();
					}

					String entryFeed = buildCatalogEntryFeed(wDefNode,
							widgetMetaData);
					if (logger.isTraceDebugEnabled()) {
						logger.traceDebug(
								METHOD_NAME,
								StringUtil.format("entryFeed ", entryFeed));

					}

					result.addCatalogEntryFeed(entryFeed);
				}

			}

		} catch (PrivilegedActionException e) {
			// Both checked failures are wrapped, so callers see only DeployException.
			throw new DeployException(e);
		} catch (WidgetRegistryException e) {
			throw new DeployException(e);
		}

		return;
	}

	/**
	 * Builds one Atom catalog entry from the archive's own catalog. It needs non-null widget ids,
	 * which are then non-empty because the parser creates the list only on an entry, and non-null
	 * titles and descriptions, which every archive-based option set has. The definition link joins
	 * root and URL: "/widgets/myapp" and "widget.xml" give "/widgets/myapp/widget.xml".
	 */
	private String getCatalogFeed(DeployOptions deployOptions) {
		String url = deployOptions.contextRoot + "/"
				+ deployOptions.getDefinitionUrl();
		String icon = deployOptions.getIcon();
		String preview = deployOptions.getPreview();
		HashMap titles = deployOptions.getTitles();
		HashMap descriptions = deployOptions.getDescriptions();

		String id = "";

		// only the first widget id is used
		String widgetID = ((WidgetObjectIDImpl) deployOptions.getWidgetIDs()
				.get(0)).getIdentifier();

		String metaDataStr = buildMetadatasForCatalogEntryFeed(deployOptions
				.getMetadata());

		// Each locale yields one nls-string: {en=Clock} gives <base:nls-string
		// xml:lang="en">Clock</base:nls-string>. The order follows HashMap iteration, not the
		// catalog.
		String titleFormat = "<base:nls-string xml:lang=\"%s\">%s</base:nls-string>";
		StringBuffer titleStr = new StringBuffer();
		Set titleKeySet = titles.keySet();
		for (Iterator i = titleKeySet.iterator(); i.hasNext();) {
			Object key = i.next();
			String title = (String) titles.get(key.toString());
			titleStr.append(String.format(titleFormat,
					escapeXml(key.toString()), escapeXml(title)));

		}

		String descFormat = "<base:nls-string xml:lang=\"%s\">%s</base:nls-string>";
		StringBuffer descStr = new StringBuffer();
		Set descKeySet = descriptions.keySet();
		for (Iterator i = descKeySet.iterator(); i.hasNext();) {
			Object key = i.next();
			String desc = (String) descriptions.get(key.toString());
			descStr.append(String.format(descFormat,
					escapeXml(key.toString()), escapeXml(desc)));

		}
		// Note that all titles and descriptions are inserted into the catalog
		// as base:nls-strings.

		StringBuffer entryFeed = new StringBuffer();
		// The atom:title carries the widget id under lang "en"; the localized titles go inside
		// model:title.
		entryFeed
				.append(
						"<atom:entry>") //$NON-NLS-1$
				.append(
						"<atom:id>") //$NON-NLS-1$
				.append(escapeXml(id)).append("</atom:id>") //$NON-NLS-1$
				.append(
						"<atom:title xml:lang=\"en\">") //$NON-NLS-1$
				.append(escapeXml(widgetID)).append("</atom:title>") //$NON-NLS-1$
				.append(
						"<atom:author><atom:name></atom:name></atom:author>") //$NON-NLS-1$
				.append(
						"<atom:summary></atom:summary>") //$NON-NLS-1$
				.append(
						"<atom:updated></atom:updated>") //$NON-NLS-1$
				.append(
						"<atom:content type=\"application/xml\">") //$NON-NLS-1$
				.append(
						"<model:catalog-entry>") //$NON-NLS-1$
				.append(
						"<model:title>") //$NON-NLS-1$
				.append(titleStr).append("</model:title>") //$NON-NLS-1$
				.append(
						"<model:description>") //$NON-NLS-1$
				.append(descStr).append("</model:description>") //$NON-NLS-1$
				.append(
						"<atom:link ext:rel=\"definition\" href=\"") //$NON-NLS-1$
				.append(escapeXml(url)).append("\"/>"); //$NON-NLS-1$
		// The icon and preview links appear only when the catalog had text for them.
		if (icon != null) {
			entryFeed.append("<atom:link ext:rel=\"icon\" href=\"")
					.append(escapeXml(icon)).append("\"/>");
		}
		// So is the preview link.
		if (preview != null) {
			entryFeed.append("<atom:link ext:rel=\"preview\" href=\"") //$NON-NLS-1$
					.append(escapeXml(preview)).append("\"/>"); //$NON-NLS-1$
		}
		// Metadata elements come last inside model:catalog-entry, after the links.
		entryFeed
				.append(metaDataStr).append("</model:catalog-entry>") //$NON-NLS-1$
				.append(
						"</atom:content>") //$NON-NLS-1$
				.append(
						"<atom:link rel=\"replies\" href=\"\"/>") //$NON-NLS-1$
				.append("</atom:entry>");
		return entryFeed.toString();

	}

	/**
	 * Escapes the five XML special characters so values are safe in both text and attributes, for
	 * example "a<b" becomes "a&lt;b". Null is returned unchanged.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// Sized for input with nothing to escape; the builder grows as entities are added, so
		// "a&b" (3 chars) becomes "a&amp;b" (7).
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Turns each metadata pair into a model:metadata element with an xsd:string value, so
	 * {height=300} gives name="height" and value="300". A null map gives an empty string, and the
	 * feed then has no metadata. The order follows HashMap iteration.
	 */
	private String buildMetadatasForCatalogEntryFeed(HashMap metadata) {
		String metaFormat = "<model:metadata name=\"%s\"><base:value xsi:type=\"xsd:string\" value=\"%s\"/></model:metadata>";
		StringBuffer metaVal = new StringBuffer();

		if (metadata != null) {
			Set metaKeySet = metadata.keySet();

			for (Iterator i = metaKeySet.iterator(); i.hasNext();) {
				String key = (String) i.next();
				String value = (String) metadata.get(key);
				metaVal.append(String.format(metaFormat, escapeXml(key),
						escapeXml(value)));
			}
		}
		return metaVal.toString();

	}

	/**
	 * Returns the app info for the component after waiting up to ten polls of 500 ms, about five
	 * seconds, for the application to be running. Throws DeployException when no info exists
	 * before or after the polling.
	 */
	private WarAppInfo checkUpdatedWarAppInfoNotNullAndRunning(
			DeployOptions deployOptions, WarAppInfo warAppInfo)
			throws DeployException {

		WarAppInfo updatedWarAppInfo = warAppInfo;

		if (updatedWarAppInfo == null) {

			throw new DeployException(
					"DEPLOY_ERROR_UNABLE_FIND_APP_1", new Object[] { deployOptions.componentName }, //$NON-NLS-1$
					"com.ibm.mm.was.core.resources.Messages", //$NON-NLS-1$
					this.getClass().getClassLoader());

		}
		try {
			if (!updatedWarAppInfo.isRunning()) {

				int counter = 0;
				// The null test covers refetches inside the loop, which can return null. An
				// interrupt sets counter to 10 and the increment makes it 11, so the loop ends at
				// once.
				while (counter < 10 && (updatedWarAppInfo == null || !updatedWarAppInfo.isRunning())) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						counter = 10;
					}
					updatedWarAppInfo = WarWidgetsTracker
							.getInstance().getAppInfo(
									deployOptions.componentName);
					counter++;
				}
			}
		} catch (Throwable t) {

		}
		// The application may still not be running when this returns. Errors thrown while polling
		// are swallowed, and the last info fetched is returned; an application that the tracker
		// no longer knows, for example in the middle of a redeploy, can't be found.
		if (updatedWarAppInfo == null) {
			throw new DeployException(
					"DEPLOY_ERROR_UNABLE_FIND_APP_1", new Object[] { deployOptions.componentName }, //$NON-NLS-1$
					"com.ibm.mm.was.core.resources.Messages", //$NON-NLS-1$
					this.getClass().getClassLoader());
		}
		return updatedWarAppInfo;
	}

	/**
	 * Installs a new application or updates the existing one under the caller's identity. On
	 * success it returns the incoming flag unchanged; on DeployException it either sets the flag
	 * to true or records the failure in result, never both.
	 */
	private boolean deployWidgetWarWhenOpenDeploymentIsFalse(
			final DeploymentResult result, final File contentsFile,
			final DeployOptions deployOptions, final WarAppInfo warAppInfo,
			boolean failedToUpdatePalette) {
		try {
			// A new application is installed under the component name; an existing one is updated
			// under its installed name.
			if (warAppInfo == null) {

				WarWidgetsTracker.getInstance().installApplication(result,
						contentsFile, deployOptions.componentName,
						deployOptions.contextRoot);
			} else {

				WarWidgetsTracker.getInstance().updateApplication(result,
						contentsFile, warAppInfo.getName(),
						deployOptions.contextRoot);
			}

		} catch (DeployException deployEx) {
			if (logger.isErrorEnabled()) {
				logger.error("run", deployEx.getLocalizedMessage());
			}

			Throwable e = deployEx;
			// Walks exactly three levels down the cause chain: for deployEx → A → B → C, e ends as
			// C. A shorter chain leaves e null, so no admin error is detected.
			for (int i = 0; i < 3; i++) {
				e = e.getCause();
				if (e == null)
					break;
			}

			// detect whether the deployment failed with an ADMN0022E admin
			// error; then only the palette could not be updated

			boolean adminDeploymentException = false;
			if (e != null && e.getMessage() != null && e.getMessage().startsWith("ADMN0022E")) {
				adminDeploymentException = true;
			}

			// The error is downgraded only for an update, with warAppInfo present, of a plain
			// deployment that is neither onlyDeploy nor forceDeploy; every other case fails the
			// result.
			if (adminDeploymentException && warAppInfo != null
					&& (!deployOptions.onlyDeploy && !deployOptions.forceDeploy)) {
				failedToUpdatePalette = true;
			} else {
				// This error needs to be passed on
				result.setFailure(deployEx);
			}

		}
		return failedToUpdatePalette;
	}

	/**
	 * Makes the same install-or-update choice as the method above, but inside
	 * SecurityContext.runAsSystem. A DeployException is handled inside run, so only other
	 * exceptions leave run.
	 */
	private void deployWidgetWarWhenOpenDeploymentIsTrue(
			final DeploymentResult result, final File contentsFile,
			final DeployOptions deployOptions, final WarAppInfo warAppInfo)
			throws PrivilegedActionException {
		SecurityContext.runAsSystem(new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				try {
					if (warAppInfo == null) {

						WarWidgetsTracker.getInstance().installApplication(
								result, contentsFile,
								deployOptions.componentName,
								deployOptions.contextRoot);

					} else {

						WarWidgetsTracker.getInstance().updateApplication(
								result, contentsFile, warAppInfo.getName(),
								deployOptions.contextRoot);
					}

				} catch (DeployException deployEx) {
					if (logger.isErrorEnabled()) {
						logger.error("run", deployEx.getLocalizedMessage()); //$NON-NLS-1$
					}
					// The message key, or else the localized message, decides the outcome:
					// "cluster" marks a cluster timeout instead of a failure, and any other value
					// records a failure. When both are null the timeout branch is taken as well.
					String msgKey = deployEx.getMessageKey();
					if (msgKey == null)
						msgKey = deployEx.getLocalizedMessage();

					if (msgKey != null && msgKey.equals("cluster") == false) {
						result.setFailure(deployEx);
					} else {
						result.setClusterTimeout(true);
					}
				}
				return null;
			}
		});
	}

	/**
	 * Throws when the component name is missing, naming mashups.properties in the message. A name
	 * longer than 20 characters only logs a warning, so a 21-character name still deploys.
	 */
	private void checkComponentNameNullAndLength(DeployOptions deployOptions)
			throws DeployException {
		if (deployOptions.componentName == null) {

			throw new DeployException(
					"DEPLOY_ERROR_MISSING_COMPNAME_1", new Object[] { "mashups.properties" }, //$NON-NLS-1$ //$NON-NLS-2$
					"com.ibm.mm.was.core.resources.Messages", //$NON-NLS-1$
					this.getClass().getClassLoader());

		}

		if (deployOptions.componentName.length() > 20) {

			// warn when the component name has more than 20 characters
			if (logger.isWarnEnabled()) {
				logger.warn("deployWidget", "DEPLOY_WARNING_COMPONENT_NAME_TOO_LONG_1", //$NON-NLS-1$ //$NON-NLS-2$
						new Object[] { deployOptions.componentName });
			}
		}
	}

	/**
	 * Throws DEPLOY_ERROR_DUPLICATE_ID_2 for the first new widget id equal to one already
	 * installed in any tracked application. It is called only for new installs and needs widgetIds
	 * to be non-null.
	 */
	private void checkForDuplicateWidgetIds(DeployOptions deployOptions)
			throws DeployException {
		final String METHOD_NAME = "checkForDuplicateWidgetIds";

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(METHOD_NAME);
		}

		List wars = WarWidgetsTracker.getInstance().getWarAppInfoWithWidgets();

		for (int x = 0, lim = wars.size(); x < lim; x++) {
			WarAppInfo warAppInfo = (WarAppInfo) wars.get(x);
			List warModules = warAppInfo.getModules();
			// Locks each module list while walking it, the same monitor that deployWidget holds
			// when it walks the modules.
			synchronized (warModules) {
				for (Iterator iter = warModules.iterator(); (iter != null)
						&& iter.hasNext();) {
					Collection widgets = ((WarModuleInfo) iter.next())
							.getAllWidgets();

					for (Iterator j = deployOptions.widgetIds.iterator(); j
							.hasNext();) {
						ObjectID tempID = (ObjectID) j.next();
						if (logger.isTraceDebugEnabled()) {
							logger.traceDebug(METHOD_NAME,
									"Looking to see if " + tempID
											+ " is a duplicate widget");
						}
						Iterator i = widgets.iterator();
						while (i.hasNext()) {
							ObjectID objectID = ((WASWidgetCatalogEntryNode) i
									.next()).getObjectID();
							// Uses ObjectID.equals, so what counts as a duplicate depends on that
							// class; the message reports both the identifier and the unique name.
							if (tempID.equals(objectID)) {
								if (logger.isTraceDebugEnabled()) {
									logger.traceDebug(METHOD_NAME, tempID
											+ " is a duplicate widget!  Retreat!");
								}

								throw new DeployException(
										"DEPLOY_ERROR_DUPLICATE_ID_2", //$NON-NLS-1$
										new Object[] { tempID.getIdentifier(),
												tempID.getUniqueName() },
										"com.ibm.mm.was.core.resources.Messages", //$NON-NLS-1$
										this.getClass().getClassLoader());
							}
						}

					}

				}
			}
		}

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(METHOD_NAME);
		}
	}

	/**
	 * Returns true for a new install or a forced deploy; otherwise it returns true only when the
	 * new componentVersion is higher than the installed one. Every path that returns true first
	 * requires an archive and throws an informational DeployException without one.
	 */
	private boolean shouldDeployWar(WarAppInfo warAppInfo,
			DeployOptions deployOptions) throws DeployException {
		if (warAppInfo == null) {
			// this is a new install

			if (!deployOptions.haveWarFile) {

				// a call to send a WAR file was received but no
				// Archive was included. Note that this is just an
				// informational message.
				throw new DeployException(
						"DEPLOY_INFO_SEND_WAR___NO_INSTALLED_WAR", //$NON-NLS-1$
						(Object[]) null,
						"com.ibm.mm.was.core.resources.Messages", //$NON-NLS-1$
						this.getClass().getClassLoader());
			}

			if (deployOptions.widgetIds != null) {
				checkForDuplicateWidgetIds(deployOptions);
			}
			return true;

		} else {
			// this is an existing installation

			if (deployOptions.forceDeploy) {

				if (!deployOptions.haveWarFile) {

					throw new DeployException(
							"DEPLOY_INFO_SEND_WAR___FORCE_DEPLOY", //$NON-NLS-1$
							(Object[]) null,
							"com.ibm.mm.was.core.resources.Messages", //$NON-NLS-1$
							this.getClass().getClassLoader());
				}

				return true;
			}

			if (deployOptions.componentVersion == null) {
				// we don't know what version we have
				return false;
			}

			// get current version
			List warModules = warAppInfo.getModules();
			if (warModules.isEmpty()) {
				if (!deployOptions.haveWarFile) {

					throw new DeployException(
							"DEPLOY_INFO_SEND_WAR___NO_INSTALLED_WAR", //$NON-NLS-1$
							(Object[]) null,
							"com.ibm.mm.was.core.resources.Messages", //$NON-NLS-1$
							this.getClass().getClassLoader());
				}
				// this is probably a new module of an already installed app
				return true;
			}

			int[] newVer = getVersionArray(deployOptions.componentVersion);
			// The installed version is read only from the first module's properties and defaults
			// to "0", that is [0,0,0,0].
			int[] currentVer = getVersionArray(((WarModuleInfo) warModules
					.get(0)).getMashupProperties().getProperty(
					"componentVersion", "0")); //$NON-NLS-1$

			// compare the versions part by part
			for (int x = 0; x < 4; x++) {
				// Compares the four parts left to right. New "1.2" gives [1,2,0,0] and current
				// "1.1.9" gives [1,1,9,0]; they first differ at index 1, so the archive deploys.
				// Equal versions fall through to false.
				if (newVer[x] > currentVer[x]) {
					// the new one is higher

					if (!deployOptions.haveWarFile) {

						throw new DeployException(
								"DEPLOY_INFO_SEND_WAR___OLD_VERSION", //$NON-NLS-1$
								(Object[]) null,
								"com.ibm.mm.was.core.resources.Messages", //$NON-NLS-1$
								this.getClass().getClassLoader());
					}

					return true;
				} else if (newVer[x] < currentVer[x]) {
					return false;
				}
			}
			return false;
		}
	}

	/**
	 * Parses a dotted version into exactly four ints: missing parts stay 0 and parts past the
	 * fourth are ignored, so "2.1.beta" gives [2,1,0,0] and "1.2.3.4.5" gives [1,2,3,4].
	 */
	private int[] getVersionArray(String ver) {
		int[] iVer = new int[4];
		String[] parts = ver.split("\\."); //$NON-NLS-1$

		for (int x = 0; x < parts.length && x < iVer.length; x++) {
			try {
				iVer[x] = Integer.parseInt(parts[x]);
			} catch (NumberFormatException nfe) {
				// non-numeric parts count as 0
			}
		}
		return iVer;
	}

	/**
	 * Builds the DeployOptions for one call. The two flags always come from the parameters;
	 * everything else comes from the archive when one is given, and from the parameters otherwise.
	 */
	private DeployOptions getDeployOptions(File contentsFile,
			HashMap<String, String> deployProperties) throws DeployException {
		final String METHOD_NAME = "getDeployOptions";

		if (logger.isTraceEntryExitEnabled()) {
			if (contentsFile != null) {
				logger.traceEntry(METHOD_NAME, contentsFile.getAbsolutePath());
			} else {
				logger.traceEntry(METHOD_NAME + " contentsFile is NULL");
			}
		}

		String forceDeployStr = deployProperties
				.get("forceDeploy");
		boolean forceDeploy = false;
		// Only "true", in any case, enables the flag; a missing or different value leaves it
		// false.
		if ((forceDeployStr != null)
				&& ("true".equalsIgnoreCase(forceDeployStr))) {
			forceDeploy = true;
		}

		String onlyDeployStr = deployProperties
				.get("onlyDeploy");
		boolean onlyDeploy = false;
		if ((onlyDeployStr != null)
				&& ("true".equalsIgnoreCase(onlyDeployStr))) {
			onlyDeploy = true;
		}

		// Without an archive the options come from the request parameters
		if (contentsFile == null) {
			String componentName = deployProperties
					.get("componentName");
			String componentVersion = deployProperties
					.get("componentVersion");
			return new DeployOptions(null, componentName, componentVersion,
					forceDeploy, onlyDeploy, false, null);

		}

		List widgetIds = null;
		boolean isAbsoluteUrl = false;
		String contextRoot = null;
		String componentName = null;
		String componentVersion = null;

		ZipFile file = null;

		try {
			// Opens the upload as a zip; a file that is not a zip ends in ZipException, which is
			// wrapped below.
			file = new ZipFile(contentsFile);
			ZipEntry ze = JarUtils.getEntry(file,
					"WEB-INF/mashups.properties");
			// mashups.properties wins when both exist; mashup.properties is only the fallback.
			if (ze == null) {
				ze = JarUtils.getEntry(file,
						"WEB-INF/mashup.properties");
			}
			Properties warProperties = new Properties();
			// Without either file there are no properties, and so no componentName.
			if (ze != null) {
				warProperties.load(file.getInputStream(ze));
			}
			contextRoot = warProperties
					.getProperty("contextRoot");
			componentName = warProperties
					.getProperty("componentName");
			componentVersion = warProperties
					.getProperty("componentVersion");

			ze = JarUtils.getEntry(file, "WEB-INF/catalog.xml"); //$NON-NLS-1$

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities or DTDs of the uploaded catalog
			factory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			factory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			factory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			SAXParser saxParser = factory.newSAXParser();
			// The parser is created even when there is no catalog.xml, so the setters below
			// receive its defaults: empty maps and a null URL, icon and preview.
			CatalogWidgetEntryParser parser = new CatalogWidgetEntryParser();

			if (ze != null) {
				saxParser.parse(file.getInputStream(ze), parser);
				widgetIds = parser.getWidgetIds();
				isAbsoluteUrl = parser.isAbsoluteUrl();
			}

			// An absolute definition URL rejects the whole archive, and the message names its
			// componentName.
			if (isAbsoluteUrl) {
				throw new DeployException(
						"DEPLOY_ERROR_ABSOLUTE_URL_1", //$NON-NLS-1$
						new Object[] { warProperties
								.get("componentName") },
						"com.ibm.mm.was.core.resources.Messages", //$NON-NLS-1$
						this.getClass().getClassLoader());
			}

			if (logger.isTraceEntryExitEnabled()) {
				logger.traceExit(METHOD_NAME);
			}

			// true marks the options as coming from an archive, which shouldDeployWar requires
			// before any install or update.
			DeployOptions deployOptions = new DeployOptions(contextRoot,
					componentName, componentVersion, forceDeploy, onlyDeploy,
					true, widgetIds);

			deployOptions.setDefinitionUrl(parser.getDefinitionURL());
			deployOptions.setTitles(parser.getTitles());
			deployOptions.setDescriptions(parser.getDescriptions());
			deployOptions.setPreview(parser.getPreview());
			deployOptions.setIcon(parser.getIcon());
			deployOptions.setMetadata(parser.getMetadata());

			return deployOptions;

		} catch (ZipException e) {
			// ZipException is a subclass of IOException, so it must be caught first; both are
			// logged and wrapped in the same way.
			if (logger.isErrorEnabled()) {
				logger.error(METHOD_NAME, e.getMessage(), null);
				e.printStackTrace();
			}
			throw new DeployException(e);
		} catch (IOException e) {
			if (logger.isErrorEnabled()) {
				logger.error(METHOD_NAME, e.getMessage(), null);
				e.printStackTrace();
			}
			throw new DeployException(e);
		} catch (ParserConfigurationException e) {
			// no options without a parser
			throw new DeployException(e);
		} catch (SAXException e) {
			// no options for an unreadable catalog
			throw new DeployException(e);
		} finally {
			// A close failure throws from finally, which replaces the return value or any
			// exception already in flight.
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					if (logger.isErrorEnabled()) {
						logger.error(METHOD_NAME, e.getMessage(), null);
						e.printStackTrace();
					}
					throw new DeployException(e);
				}
			}
		}

	}


}
