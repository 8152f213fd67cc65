package com.ibm.esa.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Enumeration;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.osgi.framework.Bundle;

/**
 * The web UI: the UI bundle's WebContent/ served by MyFaces (see its WEB-INF/web.xml) on Jetty.
 * Classes and resources the launcher's class loader does not hold come from the started UI
 * bundle, so the managed beans are that bundle's classes.
 */
public final class WebUi {

    private WebUi() {
    }

    /** Serves the web UI of uiBundle on port (all addresses) at context path /. */
    public static Server start(Bundle uiBundle, int port) throws Exception {
        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath("/");
        webapp.setResourceBase(extract(uiBundle).getAbsolutePath());
        webapp.setClassLoader(new ClassLoader(WebUi.class.getClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                return uiBundle.loadClass(name);
            }

            @Override
            protected URL findResource(String name) {
                return uiBundle.getResource(name);
            }

            @Override
            protected Enumeration<URL> findResources(String name) throws IOException {
                Enumeration<URL> urls = uiBundle.getResources(name);
                return urls == null ? Collections.emptyEnumeration() : urls;
            }
        });
        Server server = new Server(port);
        server.setHandler(webapp);
        server.start();
        return server;
    }

    /** Copies the bundle's WebContent/ into its data area (Jetty and Facelets want plain files). */
    private static File extract(Bundle bundle) throws IOException {
        File root = bundle.getBundleContext().getDataFile("web");
        Enumeration<URL> entries = bundle.findEntries("WebContent", null, true);
        while (entries != null && entries.hasMoreElements()) {
            URL entry = entries.nextElement();
            File target = new File(root, entry.getPath());
            if (entry.getPath().endsWith("/")) {
                target.mkdirs();
                continue;
            }
            target.getParentFile().mkdirs();
            try (InputStream in = entry.openStream()) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return new File(root, "WebContent");
    }
}
