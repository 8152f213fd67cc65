/*
 * Starts the program in a fresh temporary home for a test. First an EccServer on a free port
 * serves the home's packages folder, then the launcher loads the bundles in target/bundles, then
 * eccConnect.properties is rewritten so ECC_SERVER_URL names that server's port. Tests reach
 * services and bundle classes through context, service, load and the reflective call. The server
 * can be stopped and started again on its port, and the program restarted, while the home and its
 * stored settings stay. close stops the launcher and the server before deleting the home.
 */
package com.ibm.esa.launcher;

import com.ibm.ecc.server.EccServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Test fixture: the program as the launcher starts it, in a temporary home, with the ECC server
 * stand-in on a free loopback port. The bundles' classes are reached by reflection, since the
 * test's class path holds other copies of them.
 */
final class Agent implements AutoCloseable {

    /**
     * Relative to the working directory; every launcher start in this fixture loads its bundles
     * from here.
     */
    static final File BUNDLES = new File("target/bundles");

    final File home;
    final File packages;
    EccServer server;
    Launcher launcher;

    Agent(int httpPort) throws Exception {
        home = Files.createTempDirectory("esa-home").toFile();
        packages = new File(home, "packages");
        packages.mkdirs();
        // Port 0 lets the system pick a free port; its number is read back through getPort for the
        // URL and for later server restarts.
        server = EccServer.start(0, packages);
        launcher = Launcher.start(home, BUNDLES, httpPort);
        // Reads and rewrites eccConnect.properties in the program's workspace, so it comes after
        // Launcher.start in the constructor.
        pointAtServer();
    }

    Agent() throws Exception {
        // Passes -1 as the HTTP port, the same value restart hands to Launcher.start.
        this(-1);
    }

    void pointAtServer() throws IOException {
        setEcc("ECC_SERVER_URL", "http://localhost:" + server.getPort() + "/ecc");
    }

    void restart() throws Exception {
        launcher.stop();
        launcher = Launcher.start(home, BUNDLES, -1);
    }

    void stopServer() {
        server.stop();
    }

    void startServer() throws Exception {
        // Reuses the old server's port, so the ECC_SERVER_URL already stored stays valid without
        // another pointAtServer.
        server = EccServer.start(server.getPort(), packages);
    }

    File eccDir() {
        return new File(home, "var/esa/workspace/.metadata/.plugins/com.ibm.esa.x86/ecc");
    }

    Properties ecc() throws IOException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(new File(eccDir(), "eccConnect.properties"))) {
            properties.load(in);
        }
        return properties;
    }

    void setEcc(String key, String value) throws IOException {
        Properties properties = ecc();
        properties.setProperty(key, value);
        // Loads the whole file, changes one key and writes all of it back, so every other key is
        // kept.
        try (FileOutputStream out = new FileOutputStream(new File(eccDir(), "eccConnect.properties"))) {
            properties.store(out, null);
        }
    }

    BundleContext context() {
        return launcher.getContext();
    }

    /** The service registered under the interface name, waiting up to ten seconds for it. */
    Object service(String name) throws Exception {
        ServiceTracker<Object, Object> tracker = new ServiceTracker<>(context(), name, null);
        // open(true) tracks services of every class space, which is needed because the bundles'
        // service classes are not the ones on the test's class path.
        tracker.open(true);
        try {
            // Returns null if nothing is registered within 10000 ms; the tracker is closed in
            // either case.
            return tracker.waitForService(10000);
        } finally {
            tracker.close();
        }
    }

    Class<?> load(String bundle, String type) throws ClassNotFoundException {
        return launcher.bundle(bundle).loadClass(type);
    }

    /** Calls the method of that name and argument count; a Class target calls a static method. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // A Class target is searched from itself, any other target from its runtime class, walking
        // up the superclasses so inherited and private methods are found; the first declared
        // method whose name and arguments fit is invoked.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
                    method.setAccessible(true);
                    try {
                        return method.invoke(target instanceof Class ? null : target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Rethrows the invoked method's own exception so tests can catch it by
                        // type, for example UnknownHostException; an Error cause leaves the
                        // wrapper thrown.
                        throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                    }
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // Boxes primitive parameter types so an Integer argument matches an int parameter: int
            // wraps to Integer, and Integer.isInstance(5) holds. A null argument matches any
            // parameter.
            Class<?> type = java.lang.invoke.MethodType.methodType(types[i]).wrap().returnType();
            if (args[i] != null && !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void close() throws Exception {
        launcher.stop();
        server.stop();
        try (var files = Files.walk(home.toPath())) {
            // Reverse order puts each path before its parent (home/a/b before home/a), so
            // directories are empty when they are deleted.
            files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }
}
