/*
 * Exercises the UI bundle's helpers and service trackers directly inside one started Agent,
 * without going through HTTP. Classes are loaded by name from the com.ibm.esa.ui bundle and built
 * with create through a public no-argument constructor. Tests of locale-dependent code first
 * install a TestFacesContext for the thread through facesContext and clear it in finally. Fake API
 * providers are dynamic proxies registered from the core bundle's context, so the UI bundle's
 * trackers find them as framework services.
 */
package com.ibm.esa.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.faces.component.UIViewRoot;
import javax.faces.model.SelectItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

/** The web UI bundle's services and helpers, reached without the web server, as the framework starts it. */
public class UiTest {

    /**
     * Symbolic name of the bundle through which create and the other loads obtain classes, so each
     * class is that bundle's own copy.
     */
    static final String UI = "com.ibm.esa.ui";

    static Agent agent;

    @BeforeClass
    public static void start() throws Exception {
        agent = new Agent();
    }

    @AfterClass
    public static void stop() throws Exception {
        agent.close();
    }

    /**
     * Requires a public no-argument constructor; a type without one makes getConstructor throw
     * NoSuchMethodException.
     */
    static Object create(String type) throws Exception {
        return agent.load(UI, type).getConstructor().newInstance();
    }

    @Test
    public void postalCodeValidatorServiceChecksCodesAgainstStates() throws Exception {
        Object validator = create("com.ibm.esa.ui.impl.postalcode.PostalCodeValidatorTracker");
        // The tracker is closed in finally so it stops tracking even when an assertion fails.
        try {
            // Codes are checked against the state and country. 95827 passes with CA but not with
            // NV. The lowercase pair k1a0b6 and on passes, so case does not matter, and a Canadian
            // code with a non-matching province fails.
            assertEquals(true, Agent.call(validator, "isValidCodeStatePair", "95827", "CA", "US"));
            assertEquals(false, Agent.call(validator, "isValidCodeStatePair", "95827", "NV", "US"));
            assertEquals(true, Agent.call(validator, "isValidCodeStatePair", "k1a0b6", "on", "CA"));
            assertEquals(false, Agent.call(validator, "isValidCodeStatePair", "K1A0B6", "QC", "CA"));
            assertEquals(true, Agent.call(validator, "isValidState", "tx", "US"));
            assertEquals(false, Agent.call(validator, "isValidState", "ZZ", "US"));
            assertEquals(true, Agent.call(validator, "isValidState", "YT", "CA"));
            assertEquals(false, Agent.call(validator, "isValidPostalCode", "1000A", "US"));
        } finally {
            Agent.call(validator, "close");
        }
    }

    @Test
    public void postalCountriesCarryTheirPrefix() throws Exception {
        Class<?> country = agent.load(UI, "com.ibm.esa.ui.impl.location.PostalCountry");
        // The prefix is the country code plus a hyphen and is added only once: LT with 12345 gives
        // LT-12345, and LT-12345 stays LT-12345. Removing the prefix gives back 12345.
        assertEquals("LT-12345", Agent.call(country, "preAppendCountryToPostal", "LT", "12345"));
        assertEquals("LT-12345", Agent.call(country, "preAppendCountryToPostal", "LT", "LT-12345"));
        assertEquals("12345", Agent.call(country, "removeCountryFromPostal", "LT", "LT-12345"));
        // a country of states is left alone
        assertEquals("10001", Agent.call(country, "preAppendCountryToPostal", "US", "10001"));
    }

    /** A faces context of the current thread that answers only its view root, in the locale. */
    static void facesContext(Locale locale) {
        UIViewRoot root = new UIViewRoot();
        root.setLocale(locale);
        // The context installs itself as current in its constructor, so the reference need not be
        // kept.
        new TestFacesContext(root);
    }

    @Test
    public void shortDatesParseStrictlyInTheViewLocale() throws Exception {
        facesContext(Locale.US);
        try {
            Object converter = create("com.ibm.esa.ui.util.ConvertShortDate");
            // In the US locale, month comes first, so 12/31/20 parses to the 31st of December.
            Date date = (Date) Agent.call(converter, "getAsObject", null, null, "12/31/20");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            assertEquals(Calendar.DECEMBER, calendar.get(Calendar.MONTH));
            assertEquals(31, calendar.get(Calendar.DAY_OF_MONTH));
            // Failure is reported by returning one shared Date held in a static field. That is why
            // assertSame, not equals, tells a failed parse apart, and why the good date must not
            // be that instance.
            Object failure = agent.load(UI, "com.ibm.esa.ui.util.IDateConversionFailure").getField("parseErrorDate").get(null);
            assertNotSame(failure, date);
            // Parsing is strict: a letter l in the day and a month of 13 both give the failure
            // value rather than a rolled-over date.
            assertSame(failure, Agent.call(converter, "getAsObject", null, null, "12/3l/2020"));
            assertSame(failure, Agent.call(converter, "getAsObject", null, null, "13/31/20"));
        } finally {
            TestFacesContext.clear();
        }
    }

    @Test
    public void selectItemsSortByTheViewLocale() throws Exception {
        List<SelectItem> items = new ArrayList<>();
        // Ä sorts with A under German collation but after Z under Swedish, so the same three
        // labels must come out in a different order for each locale.
        for (String label : new String[] {"Zebra", "\u00c4rlig", "Apple"}) {
            items.add(new SelectItem(label, label));
        }
        Comparator<Object> compare = (Comparator<Object>) create("com.ibm.esa.ui.util.SelectItemCompare");
        try {
            facesContext(Locale.GERMAN);
            // The same comparator instance sorts both times; only the current context's locale
            // changes between the sorts, and the assertions require the order to follow it.
            Collections.sort(items, compare);
            assertEquals(Arrays.asList("Apple", "\u00c4rlig", "Zebra"), labels(items));
            facesContext(new Locale("sv"));
            Collections.sort(items, compare);
            assertEquals(Arrays.asList("Apple", "Zebra", "\u00c4rlig"), labels(items));
        } finally {
            TestFacesContext.clear();
        }
    }

    static List<String> labels(List<SelectItem> items) {
        List<String> labels = new ArrayList<>();
        for (SelectItem item : items) {
            labels.add(item.getLabel());
        }
        return labels;
    }

    /**
     * Registers, from the core bundle, an IApiProvider for the command that answers with a dictionary naming it;
     * a null command registers it without the supported-commands property.
     */
    static ServiceRegistration<?> provider(String command) throws Exception {
        // The proxy answers every method the same way: a dictionary whose answeredBy is the
        // command it was registered for and whose command is the call's first argument.
        Class<?> type = agent.load("com.ibm.esa.core", "com.ibm.esa.apiservice.IApiProvider");
        Object provider = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Hashtable<String, String> result = new Hashtable<>();
            result.put("answeredBy", command);
            result.put("command", (String) args[0]);
            return result;
        });
        Hashtable<String, Object> properties = new Hashtable<>();
        // A null command is left out because a Hashtable refuses null values, so that provider has
        // no supported-commands property at all.
        if (command != null) {
            properties.put("api.supported.commands", command);
        }
        return agent.launcher.bundle("com.ibm.esa.core").getBundleContext().registerService(type.getName(), provider, properties);
    }

    @Test
    public void trackersForwardToTheProviderOfTheirCommand() throws Exception {
        // A provider with no command and one with another command are already present, so each
        // tracker must choose by its own command rather than take the first provider it finds.
        provider(null);
        provider("other.command");
        Object connection = create("com.ibm.esa.ui.util.AMMTestConnectionTracker");
        Object notification = create("com.ibm.esa.ui.util.TestNotificationTraker");
        // no provider of their command yet
        assertThrows(IllegalStateException.class, () -> Agent.call(connection, "execute", "test.connection", new Hashtable<>(), "en"));
        assertThrows(IllegalStateException.class, () -> Agent.call(notification, "executeCommand", "sendTestNotification", new Hashtable<>(), "en"));
        // Only the registration for test.connection is kept, because it is the one unregistered
        // later to check that the tracker finds its replacement.
        ServiceRegistration<?> registration = provider("test.connection");
        provider("sendTestNotification");
        Dictionary answer = (Dictionary) Agent.call(connection, "execute", "test.connection", new Hashtable<>(), "en");
        assertEquals("test.connection", answer.get("answeredBy"));
        answer = (Dictionary) Agent.call(notification, "executeCommand", "sendTestNotification", new Hashtable<>(), "en");
        assertEquals("sendTestNotification", answer.get("answeredBy"));
        // a restarted provider is found again
        registration.unregister();
        // Once its provider is gone, the connection tracker throws IllegalStateException again
        // instead of using the stale service.
        assertThrows(IllegalStateException.class, () -> Agent.call(connection, "execute", "test.connection", new Hashtable<>(), "en"));
        provider("test.connection");
        answer = (Dictionary) Agent.call(connection, "execute", "test.connection", new Hashtable<>(), "en");
        assertEquals("test.connection", answer.get("answeredBy"));
        Agent.call(connection, "close");
        Agent.call(notification, "close");
    }
}
