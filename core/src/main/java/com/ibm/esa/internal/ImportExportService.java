/*
 * Converts between the configuration admin's stored configurations and one XML document. Export
 * walks listConfigurations, writes each property whose type parse() accepts, and serialises the
 * DOM to a file. Import first parses and validates the whole document into two index-aligned lists
 * of ids and property tables, and only then creates or updates configurations. parse() is shared:
 * export calls it with "0" only to test whether a type can be read back.
 */
package com.ibm.esa.internal;

import com.ibm.esa.importexport.IImportExportService;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Exports the configurations of the configuration admin as XML and imports them again:
 * <pre>
 * &lt;configurations&gt;
 *   &lt;configuration pid="..." factoryPid="..."&gt;
 *     &lt;property name="..." type="String|Integer|Long|Boolean|Double"&gt;value&lt;/property&gt;
 *     &lt;property name="..." type="String[]"&gt;&lt;value&gt;a&lt;/value&gt;...&lt;/property&gt;
 * </pre>
 */
class ImportExportService implements IImportExportService {
    private static final Log log = LogFactory.getLog(ImportExportService.class);
    /**
     * Keys the configuration admin maintains itself; pid and factory pid are written as attributes
     * of the configuration element, and the bundle location is not written at all.
     */
    private static final String[] SKIPPED = { "service.pid", "service.factoryPid", "service.bundleLocation" };

    private final ConfigurationAdmin cm;

    ImportExportService(ConfigurationAdmin cm) {
        this.cm = cm;
    }

    public void exportConfiguration(String file) throws IOException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = (Element) doc.appendChild(doc.createElement("configurations"));
            // A null filter lists all configurations; null comes back when none exist, which the
            // loop condition covers.
            Configuration[] configs = cm.listConfigurations(null);
            for (int i = 0; configs != null && i < configs.length; i++) {
                Dictionary<String, Object> props = configs[i].getProperties();
                // Configurations created but never updated have no properties and are left out of
                // the export.
                if (props == null) {
                    continue;
                }
                Element c = (Element) root.appendChild(doc.createElement("configuration"));
                c.setAttribute("pid", configs[i].getPid());
                if (configs[i].getFactoryPid() != null) {
                    c.setAttribute("factoryPid", configs[i].getFactoryPid());
                }
                for (Enumeration<String> keys = props.keys(); keys.hasMoreElements();) {
                    String key = keys.nextElement();
                    Object value = props.get(key);
                    if (Arrays.asList(SKIPPED).contains(key)) {
                        continue;
                    }
                    // The simple class name serves as the type attribute, e.g. an Integer value
                    // gives type="Integer"; a Float gives "Float", which parse() does not know, so
                    // it is skipped with a warning.
                    String type = value instanceof String[] ? "String[]" : value.getClass().getSimpleName();
                    // Probing with "0" succeeds for every known type (Boolean yields false, not
                    // null), so only unknown types fail here.
                    if (!type.equals("String[]") && parse(type, "0") == null) {
                        log.warn("Not exported: " + configs[i].getPid() + " " + key + " of type " + value.getClass().getName());
                        continue;
                    }
                    Element p = (Element) c.appendChild(doc.createElement("property"));
                    p.setAttribute("name", key);
                    p.setAttribute("type", type);
                    if (value instanceof String[]) {
                        for (String s : (String[]) value) {
                            p.appendChild(doc.createElement("value")).setTextContent(s);
                        }
                    } else {
                        // toString() gives text that parse() reads back, e.g. 42 for Integer, true
                        // for Boolean, 1.5 for Double.
                        p.setTextContent(value.toString());
                    }
                }
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            // With INDENT on, the DOM is written to the named file.
            t.transform(new DOMSource(doc), new StreamResult(new File(file)));
        } catch (IOException e) {
            // An IOException passes through unchanged; parser, transformer and filter exceptions
            // are wrapped, so callers only ever see IOException.
            throw e;
        } catch (Exception e) {
            throw new IOException("Export to " + file + " failed: " + e, e);
        }
    }

    public void importConfiguration(byte[] xml) throws IOException {
        // Everything is read first, so a bad document changes no configuration.
        List<String[]> ids = new ArrayList<String[]>();
        List<Hashtable<String, Object>> values = new ArrayList<Hashtable<String, Object>>();
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Any DOCTYPE declaration makes parsing fail; a parser that does not support this
            // feature throws here, which also ends as an IOException.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = f.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler()); // throws on fatal errors without printing them
            Element root = builder.parse(new ByteArrayInputStream(xml)).getDocumentElement();
            // Only a document whose root is configurations is accepted; anything else throws
            // before any configuration changes.
            if (!root.getTagName().equals("configurations")) {
                throw new IOException("Not a configuration export: <" + root.getTagName() + ">");
            }
            NodeList configs = root.getElementsByTagName("configuration");
            for (int i = 0; i < configs.getLength(); i++) {
                Element c = (Element) configs.item(i);
                // getAttribute returns an empty string, not null, for a missing attribute, so
                // empty means absent.
                if (c.getAttribute("pid").isEmpty()) {
                    throw new IOException("configuration without pid");
                }
                Hashtable<String, Object> props = new Hashtable<String, Object>();
                NodeList ps = c.getElementsByTagName("property");
                for (int j = 0; j < ps.getLength(); j++) {
                    Element p = (Element) ps.item(j);
                    String type = p.getAttribute("type");
                    Object value;
                    if (type.equals("String[]")) {
                        NodeList vs = p.getElementsByTagName("value");
                        String[] array = new String[vs.getLength()];
                        for (int k = 0; k < array.length; k++) {
                            // Text is kept as written, including whitespace; String[] entries are
                            // not trimmed, unlike numbers.
                            array[k] = vs.item(k).getTextContent();
                        }
                        value = array;
                    } else {
                        // Scalar types go through parse(), so an unknown type or an unparsable
                        // number yields null and fails the check below.
                        value = parse(type, p.getTextContent());
                    }
                    // An empty name or a null value rejects the whole document; a name repeated in
                    // one configuration keeps its last value.
                    if (value == null || p.getAttribute("name").isEmpty()) {
                        throw new IOException("Bad property in " + c.getAttribute("pid") + ": " + p.getAttribute("name"));
                    }
                    props.put(p.getAttribute("name"), value);
                }
                // factoryPid is empty when the attribute is missing, which marks a plain
                // configuration in the loop below.
                ids.add(new String[] { c.getAttribute("pid"), c.getAttribute("factoryPid") });
                values.add(props);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Bad configuration XML: " + e, e);
        }
        for (int i = 0; i < ids.size(); i++) {
            String pid = ids.get(i)[0], factoryPid = ids.get(i)[1];
            Configuration config;
            // A plain pid is fetched or created by getConfiguration; a factory entry reuses the
            // stored configuration with the exported pid, or else a new one is created under the
            // factory pid with a pid the admin chooses.
            if (factoryPid.isEmpty()) {
                config = cm.getConfiguration(pid);
            } else {
                Configuration[] existing = null;
                try {
                    // E.g. pid a.b.123 gives the filter (service.pid=a.b.123), and the first match
                    // is used.
                    existing = cm.listConfigurations("(service.pid=" + pid + ")");
                } catch (InvalidSyntaxException e) {
                    // a pid that is no filter value has no stored configuration either
                }
                config = existing != null ? existing[0] : cm.createFactoryConfiguration(factoryPid);
            }
            // update replaces all properties with the imported table and makes the admin deliver
            // them to the ManagedService or ManagedServiceFactory for that pid.
            config.update(values.get(i));
            log.info("Imported configuration " + config.getPid());
        }
    }

    /** @return the value of a property of the given type, or null for an unknown type or bad text */
    private static Object parse(String type, String text) {
        // Only NumberFormatException needs catching: String needs no parsing, and Boolean.valueOf
        // never throws, returning false for any text other than true in any case.
        try {
            switch (type) {
            case "String": return text;
            case "Integer": return Integer.valueOf(text.trim());
            case "Long": return Long.valueOf(text.trim());
            case "Double": return Double.valueOf(text.trim());
            case "Boolean": return Boolean.valueOf(text.trim());
            default: return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
