/*
 * Stand-in machinery: the host example. It boots the server stand-in on a profile folder, loads the
 * plug-in (folder given by -Dplugin, default target/classes), deploys each WAR named on the command
 * line with the deployer extension (arguments name=value before a WAR are deploy parameters; "-" is a
 * deploy without an archive), and
 * prints the results, the catalog, the themes and the user's palette.
 * Usage: HostExample <profile> [name=value ...] <war> ...
 */
package standin;

import com.ibm.content.operations.registry.api.Context;
import com.ibm.mashups.catalog.CatalogCategoryNode;
import com.ibm.mashups.catalog.CatalogEntryNode;
import com.ibm.mashups.model.CatalogCategoryModel;
import com.ibm.mashups.model.provider.CatalogCategoryModelProvider;
import com.ibm.mm.framework.Platform;
import com.ibm.mm.framework.persistence.theme.IThemeProvider;
import com.ibm.mm.framework.persistence.theme.Skin;
import com.ibm.mm.framework.persistence.theme.Theme;
import com.ibm.mm.widgets.deployment.DeployException;
import com.ibm.mm.widgets.deployment.DeploymentResult;
import com.ibm.mm.widgets.deployment.IWidgetDeployer;
import com.ibm.mm.widgets.registry.LocalWidgetRegistry;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Runs a demo as user "demo" on localhost at the platform's HTTP port: after Host.start, each
 * argument holding "=" adds or replaces a parameter kept for all later archives, every other
 * argument deploys with a copy of the parameters so far, and a DeployException becomes the
 * result's failure instead of ending the run; catalog, themes and palette are printed last.
 */
public final class HostExample {
    private HostExample() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s %3$s: %5$s%6$s%n");
        Host host = Host.start(new File(args[0]), new File(System.getProperty("plugin", "target/classes")));
        Platform platform = Platform.getInstance();
        System.out.println("Platform: " + platform.getName() + " (" + platform.getClass().getName() + "), state "
                + platform.getProperty("state"));

        IWidgetDeployer deployer = host.extension(Host.DEPLOYER, IWidgetDeployer.class);
        Context context = new Context(Host.request("http", "localhost", Integer.parseInt(platform.getHttpPort()), "demo",
                new HashMap<String, Object>()), null);
        HashMap<String, String> parameters = new HashMap<String, String>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].contains("=")) {
                parameters.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
                continue;
            }
            DeploymentResult result = new DeploymentResult();
            try {
                deployer.deployWidget(context, new HashMap<String, String>(parameters), result, "-".equals(args[i]) ? null : new File(args[i]));
            } catch (DeployException e) {
                result.setFailure(e);
            }
            System.out.println("Deployed " + args[i] + " " + parameters + ": " + (result.isSuccess() ? "success" : "failure")
                    + " " + result.getMessages());
            for (String feed : result.getCatalogEntryFeeds()) System.out.println("  feed " + feed);
        }

        CatalogCategoryModel model = host.extension(Host.CATALOG, CatalogCategoryModelProvider.class).getDefaultCatalogCategoryModel();
        System.out.println("Catalog:");
        for (Object child : model.getChildren(model.getRoot())) {
            CatalogCategoryNode category = (CatalogCategoryNode) child;
            System.out.println("  category " + category.getObjectID().getIdentifier() + " \"" + category.getTitle(Locale.ENGLISH) + "\"");
            for (CatalogEntryNode entry : model.getCatalogEntryModel(category)) {
                System.out.println("    entry " + entry.getObjectID().getIdentifier() + " \"" + entry.getTitle(Locale.ENGLISH) + "\" "
                        + entry.getDefinitionURL());
            }
        }
        IThemeProvider themes = host.extension(Host.THEMES, IThemeProvider.class);
        System.out.println("Themes:");
        for (Theme theme : themes.getAllThemes()) {
            System.out.println("  theme " + theme.getObjectID().getIdentifier() + " \"" + theme.getTitle(Locale.ENGLISH) + "\" "
                    + theme.getContextRoot() + " default skin " + theme.getDefaultSkinObjectID());
            for (Skin skin : themes.findSkinsForTheme(theme.getObjectID())) {
                System.out.println("    skin " + skin.getObjectID().getIdentifier() + " " + skin.getContextRoot() + " preview "
                        + skin.getPreviewUrl());
            }
        }
        System.out.println("Palette of demo: " + LocalWidgetRegistry.getInstance().getUserPalette("demo"));
    }
}
