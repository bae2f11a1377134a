/*
 * Test helpers shared by the test classes. They give each test its own copy of the sample profile
 * from stubs/profile, rewrite a scope's resources.xml from provider blocks, build WAR files from
 * stubs/widgets/sample with per-path overrides, and start and drive the host's deployer. Relative
 * paths such as stubs/... and target/classes are resolved against the working directory. The scope
 * constants are folders relative to the profile root and are meant for resources() and write(). A
 * typical test calls profile(), optionally resources(), then start(), then deploy() with a war().
 */
package com.ibm.mm.was.core;

import com.ibm.content.operations.registry.api.Context;
import com.ibm.mm.widgets.deployment.DeployException;
import com.ibm.mm.widgets.deployment.DeploymentResult;
import com.ibm.mm.widgets.deployment.IWidgetDeployer;
import com.ibm.websphere.security.cred.WSCredential;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.security.auth.Subject;

import standin.Host;

/** Test helper: fresh copies of the sample profile, widget archives built from the sample, deploys. */
final class TestServer {
    static final String SERVER = "config/cells/sampleCell/nodes/sampleNode/servers/server1";
    static final String NODE = "config/cells/sampleCell/nodes/sampleNode";
    static final String CELL = "config/cells/sampleCell";
    /** The server-scope values the sample profile sets. */
    static final String[] DEFAULTS = { "com.ibm.mashups.enableThemeApp", "true", "com.ibm.mashups.deployTimeout", "1" };

    private TestServer() {
    }

    static File profile() throws IOException {
        // Each call makes a new temporary folder, so changes one test writes never reach another.
        // Nothing here deletes it.
        Path target = Files.createTempDirectory("profile");
        copy(Path.of("stubs/profile"), target);
        return target.toFile();
    }

    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk returns the start folder first and each folder before its contents, so
            // createDirectories runs before any file is copied into it. Files.copy is called
            // without options, so it throws if a target file already exists.
            for (Path p : (Iterable<Path>) paths::iterator) {
                // The start folder relativizes to an empty path, which resolves to the target
                // folder itself.
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t);
            }
        }
    }

    /** A provider block of resources.xml with the given name/value pairs. */
    static String provider(String name, String... nameValues) {
        StringBuilder sb = new StringBuilder("<resources.env:ResourceEnvironmentProvider name=\"" + name + "\"><propertySet>");
        for (int i = 0; i < nameValues.length; i += 2) {
            sb.append("<resourceProperties name=\"").append(nameValues[i]).append("\" value=\"").append(nameValues[i + 1]).append("\"/>");
        }
        return sb.append("</propertySet></resources.env:ResourceEnvironmentProvider>").toString();
    }

    /** Writes the resources.xml of a scope folder with the given blocks. */
    static void resources(File profile, String scope, String... blocks) throws IOException {
        // The root element declares the xmi, resources.env and resources.cache prefixes, so blocks
        // that use them can be parsed. Any earlier content of the file is replaced.
        write(new File(profile, scope + "/resources.xml"), "<xmi:XMI xmlns:xmi=\"urn:xmi\" xmlns:resources.env=\"urn:env\" "
                + "xmlns:resources.cache=\"urn:cache\">" + String.join("", blocks) + "</xmi:XMI>");
    }

    static void write(File file, String text) throws IOException {
        // The parent folders are created first so that write can target scope folders the sample
        // profile lacks. writeString replaces an existing file and writes UTF-8.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /** A WAR of the sample widgets; overrides replace files by path (a null text leaves one out). */
    static File war(String name, Map<String, String> overrides) throws IOException {
        Path sample = Path.of("stubs/widgets/sample");
        // Each archive gets its own temporary folder, so two WARs with the same name never
        // overwrite each other.
        File war = new File(Files.createTempDirectory("war").toFile(), name + ".war");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(war)); Stream<Path> paths = Files.walk(sample)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                String entry = sample.relativize(p).toString();
                // Overridden paths are skipped in this first pass and written in the second.
                // Folders get no entries of their own. For example, {"WEB-INF/catalog.xml": text}
                // swaps the catalog, and {"x": null} drops x. A key that the sample lacks adds a
                // new entry.
                if (Files.isDirectory(p) || overrides.containsKey(entry)) continue;
                out.putNextEntry(new ZipEntry(entry));
                Files.copy(p, out);
            }
            for (Map.Entry<String, String> o : overrides.entrySet()) {
                if (o.getValue() == null) continue;
                out.putNextEntry(new ZipEntry(o.getKey()));
                out.write(o.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return war;
    }

    static String properties(String componentName, String contextRoot, String version) {
        // Text in .properties form for WEB-INF/mashups.properties. themeRootDir is always
        // "themes".
        return "componentName=" + componentName + "\ncontextRoot=" + contextRoot + "\ncomponentVersion=" + version + "\nthemeRootDir=themes\n";
    }

    static Host start(File profile) throws Exception {
        // The plug-in is loaded from target/classes, so the main classes must be compiled before
        // the tests run.
        return Host.start(profile, new File("target/classes"));
    }

    /** Deploys as the host does for the user "demo"; a DeployException becomes the result's failure. */
    static DeploymentResult deploy(Host host, File war, String... parameters) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        // Parameters come as name/value pairs, with the same pairing rule as provider().
        for (int i = 0; i < parameters.length; i += 2) params.put(parameters[i], parameters[i + 1]);
        DeploymentResult result = new DeploymentResult();
        // The request is an http request to localhost:9081 for the user demo, with no attributes.
        // The response is null.
        Context context = new Context(Host.request("http", "localhost", 9081, "demo", new HashMap<String, Object>()), null);
        try {
            // Only DeployException is turned into a failure. Any other exception reaches the test.
            host.extension(Host.DEPLOYER, IWidgetDeployer.class).deployWidget(context, params, result, war);
        } catch (DeployException e) {
            result.setFailure(e);
        }
        return result;
    }

    static String failureKey(DeploymentResult result) {
        // Gives null when there is no failure. Otherwise the failure is cast to DeployException,
        // so any other kind of failure throws ClassCastException here.
        return result.getFailure() == null ? null : ((DeployException) result.getFailure()).getMessageKey();
    }

    /** A subject whose credential has the unique security name. */
    static Subject subject(String uniqueName) {
        Subject subject = new Subject();
        // WSCredential is used as the target of a lambda here, so its single abstract method
        // returns the given name.
        subject.getPublicCredentials().add((WSCredential) () -> uniqueName);
        return subject;
    }
}
