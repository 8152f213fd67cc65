/*
 * Tests policy downloads and the policy update factory of the running policy update bundle, with
 * one Agent for the class. publish places package files under the packages folder the agent's
 * EccServer was started with, one folder per policy id. Tests drive PolicyUpdater directly and
 * create factory configurations through IConfigurationAdmin. They observe the factory's jobs by
 * reading its private fields through reflection, and they receive notifications through a
 * PolicyListener proxy registered as a service. waitFor polls for conditions that configuration
 * updates make true later; ConnectivityTest uses it too.
 */
package com.ibm.esa.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Policy updates through the policy update bundle as the started program runs them, against the ECC server
 * stand-in.
 */
public class PolicyUpdateTest {

    static final String BUNDLE = "com.ibm.esa.policy.update";
    /**
     * Factory pid under which configurations create policy jobs.
     */
    static final String FACTORY = "com.ibm.esa.PolicyUpdateFactory";

    static Agent agent;

    @BeforeClass
    public static void start() throws Exception {
        agent = new Agent();
    }

    @AfterClass
    public static void stop() throws Exception {
        agent.close();
    }

    static File publish(String policyId, String name, String text) throws Exception {
        // Each policy id gets its own subfolder of packages to hold its package files.
        File area = new File(agent.packages, policyId);
        area.mkdirs();
        // Files.writeString writes UTF-8 and replaces any existing file; the written file is
        // returned.
        return Files.writeString(new File(area, name).toPath(), text).toFile();
    }

    static File folder(String name) {
        // A folder inside the temporary home, created if needed, so close deletes it with the
        // home.
        File folder = new File(agent.home, name);
        folder.mkdirs();
        return folder;
    }

    @Test
    public void downloadPolicyGetsAPackageOnceAndFailsWithTheServerDown() throws Exception {
        publish("policy.a", "a-1.xml", "<policy>a</policy>");
        File into = folder("download-a");
        Object updater = agent.load(BUNDLE, "com.ibm.esa.policy.update.internal.PolicyUpdater")
                .getConstructor().newInstance();

        File got = (File) Agent.call(updater, "downloadPolicy", "policy.a", into);
        assertEquals(0, Agent.call(updater, "getSuccess")); // FILE_DOWNLOADED
        assertEquals(new File(into, "a-1.xml"), got);
        assertEquals("<policy>a</policy>", Files.readString(got.toPath()));

        // A second download of the same policy into the same folder reports NO_FILE_AVAILABLE.
        Agent.call(updater, "downloadPolicy", "policy.a", into);
        assertEquals(1, Agent.call(updater, "getSuccess")); // NO_FILE_AVAILABLE

        agent.stopServer();
        try {
            // A fresh folder, so the failure comes from the stopped server and not from a package
            // already present; the call returns null.
            assertNull(Agent.call(updater, "downloadPolicy", "policy.a", folder("download-a2")));
            assertEquals(2, Agent.call(updater, "getSuccess")); // ERROR_OCCURED
        } finally {
            agent.startServer();
        }
    }

    /** A PolicyListener service registered with the policy id; each notification lands in the queue. */
    static BlockingQueue<File> listen(String policyId) throws Exception {
        BlockingQueue<File> notified = new LinkedBlockingQueue<>();
        Class<?> type = agent.load(BUNDLE, "com.ibm.esa.policy.update.PolicyListener");
        // The proxy is made in the bundle's class loader so it implements the bundle's own
        // PolicyListener; updated adds its File argument to the queue, and every other method
        // returns null.
        Object listener = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getName().equals("updated") ? notified.add((File) args[0]) : null);
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put("policyId", policyId);
        // Registered from the launcher's context under the interface name, with the policyId
        // property.
        agent.context().registerService(type.getName(), listener, properties);
        return notified;
    }

    static Object factoryConfiguration(Dictionary properties) throws Exception {
        Object admin = agent.service("com.ibm.esa.config.IConfigurationAdmin");
        // Each call makes a new pid; update hands the properties to the factory.
        Object configuration = Agent.call(admin, "createFactoryConfiguration", FACTORY, null);
        Agent.call(configuration, "update", properties);
        return configuration;
    }

    /**
     * interval is an Object so that a test can pass a value that is not an Integer.
     */
    static Dictionary policy(String policyId, File location, Object interval) {
        Dictionary<String, Object> d = new Hashtable<>();
        d.put("policyId", policyId);
        d.put("location", location.getAbsolutePath());
        d.put("interval", interval);
        return d;
    }

    /** The configuration factory of the running policy update bundle. */
    static Object factory() throws Exception {
        Object activator = Agent.call(agent.load(BUNDLE, "com.ibm.esa.policy.update.Activator"), "getDefault");
        // updateFactory is private; reading it gives the factory object the bundle runs.
        java.lang.reflect.Field field = activator.getClass().getDeclaredField("updateFactory");
        field.setAccessible(true);
        return field.get(activator);
    }

    static String[] registered() throws Exception {
        return (String[]) Agent.call(factory(), "getRegisteredPIDS");
    }

    /** The job running for the pid. */
    static Object job(String pid) throws Exception {
        java.lang.reflect.Field field = factory().getClass().getDeclaredField("registration");
        field.setAccessible(true);
        // registration maps each pid to its job; the result is null if the pid has none.
        return ((java.util.Map) field.get(factory())).get(pid);
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        waitFor(condition, 100);
    }

    /** Waits up to tenths of a second for the condition. */
    static void waitFor(java.util.concurrent.Callable<Boolean> condition, int tenths) throws Exception {
        // Checks up to tenths times with 100 ms pauses (100 tenths is ten seconds), then asserts
        // once more, so a condition still false fails the test.
        for (int i = 0; i < tenths && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    @Test
    public void aFactoryConfigurationRunsAJobThatDownloadsAndNotifies() throws Exception {
        publish("policy.b", "b-1.xml", "<policy>b1</policy>");
        BlockingQueue<File> notified = listen("policy.b");
        File first = folder("policies-b");
        Object configuration = factoryConfiguration(policy("policy.b", first, Integer.valueOf(24)));
        String pid = (String) Agent.call(configuration, "getPid");

        // The first run downloads b-1.xml into the location and notifies the listener for policy.b
        // within 20 seconds.
        assertEquals(new File(first, "b-1.xml"), notified.poll(20, TimeUnit.SECONDS));
        assertArrayEquals(new String[] {pid}, registered());

        // an update changes the job in place: its next run uses the new location and interval
        File second = folder("policies-b2");
        Agent.call(configuration, "update", policy("policy.b", second, Integer.valueOf(12)));
        waitFor(() -> second.equals(Agent.call(job(pid), "getLocation")));
        // The interval is given in hours and held in milliseconds as a long: 12 h is 12 × 3600000
        // = 43200000.
        assertEquals(12L * 3600000, Agent.call(job(pid), "getInterval"));

        Agent.call(configuration, "delete");
        // Deleting the configuration removes its job.
        waitFor(() -> registered().length == 0);
    }

    @Test
    public void configurationsTheFactoryRefuseMakeNoJob() throws Exception {
        publish("policy.c", "c-1.xml", "<policy>c</policy>");
        Object taken = factoryConfiguration(policy("policy.c", folder("policies-c"), Integer.valueOf(24)));
        String pid = (String) Agent.call(taken, "getPid");
        waitFor(() -> registered().length == 1);

        // same policy id under a second pid, a missing location folder, an interval that is no Integer
        factoryConfiguration(policy("policy.c", folder("policies-c2"), Integer.valueOf(24)));
        factoryConfiguration(policy("policy.d", new File(agent.home, "missing"), Integer.valueOf(24)));
        factoryConfiguration(policy("policy.e", folder("policies-e"), "24"));
        // There is no change to wait for, so two seconds pass before checking that only the first
        // pid got a job.
        Thread.sleep(2000);
        assertArrayEquals(new String[] {pid}, registered());
        Agent.call(taken, "delete");
        waitFor(() -> registered().length == 0);
    }

    @Test
    public void thePolicyIdsInUseFollowTheJobs() throws Exception {
        Object first = factoryConfiguration(policy("policy.f", folder("policies-f"), Integer.valueOf(24)));
        String pid = (String) Agent.call(first, "getPid");
        waitFor(() -> registered().length == 1);

        // a second pid with the policy id in use is ignored, not a failure
        Agent.call(factory(), "updated", "policy.f.other", policy("policy.f", folder("policies-f2"), Integer.valueOf(24)));
        assertArrayEquals(new String[] {pid}, registered());

        // an update without interval removes the job; configured again, the pid gets a new one
        Dictionary without = policy("policy.f", folder("policies-f"), Integer.valueOf(24));
        without.remove("interval");
        Agent.call(first, "update", without);
        waitFor(() -> registered().length == 0);
        Agent.call(first, "update", policy("policy.f", folder("policies-f"), Integer.valueOf(24)));
        waitFor(() -> registered().length == 1);

        // a changed policy id frees the old one for another pid, and takes the new one
        Agent.call(first, "update", policy("policy.g", folder("policies-f"), Integer.valueOf(24)));
        // The job stays under the same pid; only its policy id changes.
        waitFor(() -> "policy.g".equals(Agent.call(job(pid), "getPolicyId")));
        Object second = factoryConfiguration(policy("policy.f", folder("policies-f"), Integer.valueOf(24)));
        // policy.f, now free, gives the second configuration a job.
        waitFor(() -> registered().length == 2);
        Agent.call(factory(), "updated", "policy.g.other", policy("policy.g", folder("policies-f"), Integer.valueOf(24)));
        // policy.g is held by the first pid, so this pid gets no job.
        assertEquals(2, registered().length);
        Agent.call(first, "delete");
        Agent.call(second, "delete");
        // With both configurations deleted, no jobs remain.
        waitFor(() -> registered().length == 0);
    }
}
