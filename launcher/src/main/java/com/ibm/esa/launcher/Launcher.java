package com.ibm.esa.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.jetty.server.Server;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The start of the agent: lays out the install folder, starts an embedded Equinox with the
 * Eclipse runtime, Felix ConfigAdmin, ICU4J and the agent's bundles in an order that works, and
 * serves the web UI.
 *
 * Settings (system properties): esa.home (install and data folder), esa.http.port (web UI port;
 * a negative port serves no web UI).
 */
public final class Launcher {

    /** Bundles started, in this order; all others are installed and resolved only. */
    static final String[] START_ORDER = {
        "org.eclipse.equinox.common", "org.eclipse.core.jobs", "org.eclipse.equinox.registry",
        "org.eclipse.equinox.preferences", "org.eclipse.core.contenttype", "org.eclipse.equinox.app",
        "org.eclipse.core.runtime", "org.apache.felix.configadmin", "com.ibm.ecc.common",
        "com.ibm.esa.core", "com.ibm.esa.platform", "com.ibm.esa.transmit.proxy",
        "com.ibm.esa.policy.update", "com.ibm.esa.ui" };

    private static final String ECC = "com.ibm.ecc.common";

    private final Framework framework;
    private Server web;

    private Launcher(Framework framework) {
        this.framework = framework;
    }

    public static void main(String[] args) throws Exception {
        File home = new File(System.getProperty("esa.home", System.getProperty("user.home") + "/esa-home"));
        int port = Integer.getInteger("esa.http.port", 9080);
        File jar = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Launcher launcher = start(home, new File(jar.getParentFile(), "bundles"), port);
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::stop));
        System.out.println("Agent started in " + home.getAbsolutePath()
                + (port < 0 ? "" : "; web UI on http://localhost:" + port + "/"));
        launcher.framework.waitForStop(0);
    }

    /**
     * Starts the agent in home with the bundle jars of the folder bundles.
     */
    public static Launcher start(File home, File bundles, int httpPort) throws Exception {
        // The proxy bundle finds the plug-ins three levels above the instance area
        File plugins = new File(home, "apps/eclipse/plugins");
        File instance = new File(home, "var/esa/workspace");
        plugins.mkdirs();
        instance.mkdirs();

        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, new File(home, "osgi").getAbsolutePath());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
                exports(javax.faces.context.FacesContext.class) + "," + exports(javax.servlet.Servlet.class));
        config.put("osgi.instance.area", instance.toURI().toString());
        config.put("felix.cm.dir", new File(home, "cm").getAbsolutePath());

        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        Launcher launcher = new Launcher(framework);
        BundleContext context = framework.getBundleContext();
        File[] jars = bundles.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars) {
            context.installBundle(install(jar, plugins).toURI().toString());
        }
        for (String name : START_ORDER) {
            for (Bundle bundle : context.getBundles()) {
                if (name.equals(bundle.getSymbolicName())) {
                    bundle.start();
                }
            }
        }
        if (httpPort >= 0) {
            launcher.web = WebUi.start(launcher.bundle("com.ibm.esa.ui"), httpPort);
        }
        return launcher;
    }

    /** Copies a bundle jar into the plug-ins folder as name_version.jar; the ECC jar also as its lib. */
    private static File install(File jar, File plugins) throws IOException {
        String name;
        String version;
        try (JarFile file = new JarFile(jar)) {
            Manifest manifest = file.getManifest();
            name = manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME).split(";")[0].trim();
            version = manifest.getMainAttributes().getValue(Constants.BUNDLE_VERSION);
        }
        File target = new File(plugins, name + "_" + version + ".jar");
        Files.copy(jar.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (ECC.equals(name)) {
            File lib = new File(plugins, ECC + "_" + version + "/lib");
            lib.mkdirs();
            Files.copy(jar.toPath(), new File(lib, "CommonServices.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    /** The Export-Package header of the jar holding the class, for the system bundle to export. */
    private static String exports(Class<?> type) throws Exception {
        File jar = new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (JarFile file = new JarFile(jar)) {
            return file.getManifest().getMainAttributes().getValue(Constants.EXPORT_PACKAGE);
        }
    }

    public BundleContext getContext() {
        return framework.getBundleContext();
    }

    public Bundle bundle(String symbolicName) {
        for (Bundle bundle : getContext().getBundles()) {
            if (symbolicName.equals(bundle.getSymbolicName())) {
                return bundle;
            }
        }
        return null;
    }

    /** Stops the web UI and the framework, and waits for the framework to end. */
    public void stop() {
        try {
            if (web != null) {
                web.stop();
            }
            framework.stop();
            framework.waitForStop(30000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
