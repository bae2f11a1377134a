/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.management.application;

import com.ibm.websphere.management.application.client.AppDeploymentException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class AppManagementHelper {
    private AppManagementHelper() {
    }

    /** Writes an EAR that holds the WAR and an application.xml with its web-uri and context-root. */
    public static String wrapModule(String warPath, String ejbPath, String cfgPath, Hashtable options) throws AppDeploymentException {
        try {
            File war = new File(warPath);
            String name = war.getName();
            File ear = new File(Files.createTempDirectory("ear").toFile(), name.replaceAll("\\.war$", "") + ".ear");
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application><display-name>" + name
                    + "</display-name><module><web><web-uri>" + name + "</web-uri><context-root>"
                    + options.get("contextroot") + "</context-root></web></module></application>\n";
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(ear))) {
                out.putNextEntry(new ZipEntry("META-INF/application.xml"));
                out.write(xml.getBytes(StandardCharsets.UTF_8));
                out.putNextEntry(new ZipEntry(name));
                Files.copy(war.toPath(), out);
            }
            return ear.getPath();
        } catch (Exception e) {
            throw new AppDeploymentException(e);
        }
    }
}
