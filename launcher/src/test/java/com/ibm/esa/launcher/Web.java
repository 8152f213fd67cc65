/*
 * Acts as a small browser for the web UI tests. A single HttpClient with a cookie manager keeps
 * the session across requests, and each response is kept in page and response. submit finds a form
 * on the last page with regular expressions, gathers the values a browser would send, applies the
 * caller's overrides and posts the result. Forms whose tag mentions multipart/form-data are sent
 * through multipart, which uploads the file named by a file field's value; all others are
 * URL-encoded. get must come before submit, since submit reads page.
 */
package com.ibm.esa.launcher;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A browser for the web UI tests: keeps the session, and submits a form the way a browser
 * does, with its hidden fields, current values, checked boxes and selected options.
 */
final class Web {

    /**
     * Group 1 is the id, group 2 the action, group 3 the remaining attributes (searched for the
     * enctype) and group 4 the body. The id must come before the action in the tag, DOTALL lets
     * the body span lines, and the lazy body ends at the first closing form tag.
     */
    private static final Pattern FORM = Pattern.compile("<form id=\"([^\"]+)\"[^>]*action=\"([^\"]+)\"([^>]*)>(.*?)</form>", Pattern.DOTALL);
    private static final Pattern INPUT = Pattern.compile("<input([^>]*)>");
    private static final Pattern SELECT = Pattern.compile("<select[^>]*name=\"([^\"]+)\"[^>]*>(.*?)</select>", Pattern.DOTALL);
    /**
     * Matches only options whose value is the first attribute; group 2 holds the rest of the tag,
     * which is searched for selected.
     */
    private static final Pattern OPTION = Pattern.compile("<option value=\"([^\"]*)\"([^>]*)>");

    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    private final String base;
    /** The last page shown. */
    String page;
    HttpResponse<String> response;

    Web(int port) {
        base = "http://localhost:" + port;
    }

    String get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path)).GET().build());
    }

    private String send(HttpRequest request) throws Exception {
        response = client.send(request, HttpResponse.BodyHandlers.ofString());
        page = response.body();
        return page;
    }

    /** Page text without tags, white space folded. */
    String text() {
        return page.replaceAll("<[^>]*>", " ").replaceAll("&nbsp;", " ").replaceAll("\\s+", " ");
    }

    private static String attribute(String tag, String name) {
        // The word boundary stops, for example, a lookup of name from matching inside username.
        // &amp; is turned back into & so values and URLs come out as the browser would read them.
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(tag);
        return m.find() ? m.group(1).replace("&amp;", "&") : null;
    }

    /**
     * Submits the form of the last page with the button; pairs of field name (without the form
     * prefix) and value set fields, a null value clears a checkbox.
     */
    String submit(String formId, String button, String... fields) throws Exception {
        Matcher form = FORM.matcher(page);
        // Forms are scanned in page order until the id matches; if none matches, the exception
        // carries the page for diagnosis.
        do {
            if (!form.find()) {
                throw new IllegalStateException("no form " + formId + " in " + page);
            }
        } while (!form.group(1).equals(formId));
        List<String[]> values = new ArrayList<>();
        List<String> files = new ArrayList<>();
        Matcher input = INPUT.matcher(form.group(4));
        while (input.find()) {
            String tag = input.group(1);
            String type = attribute(tag, "type");
            // Checkboxes and radios are sent only when checked, as on when they have no value.
            // Submit inputs are never collected, because only the pressed button is added later.
            // Other inputs send their value, or an empty string when they have none.
            boolean box = "checkbox".equals(type) || "radio".equals(type);
            if ("file".equals(type)) {
                // File inputs are only recorded here; their content comes from a caller override
                // handled in multipart.
                files.add(attribute(tag, "name"));
            } else if (!"submit".equals(type) && (!box || tag.contains("checked"))) {
                String value = attribute(tag, "value");
                values.add(new String[] {attribute(tag, "name"), value != null ? value : box ? "on" : ""});
            }
        }
        Matcher select = SELECT.matcher(form.group(4));
        while (select.find()) {
            Matcher option = OPTION.matcher(select.group(2));
            String value = null;
            while (option.find()) {
                // The first option is the default and is replaced by any later option marked
                // selected.
                if (value == null || option.group(2).contains("selected")) {
                    value = option.group(1);
                }
            }
            values.add(new String[] {select.group(1), value});
        }
        // Overrides take the form prefix, so form1 with level gives form1:level. Every existing
        // pair of that name is removed and the new pair appended, so a null value simply drops the
        // field. Arguments must come in name and value pairs; an odd count makes fields[i + 1]
        // throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            String name = formId + ":" + fields[i];
            values.removeIf(v -> v[0].equals(name));
            if (fields[i + 1] != null) {
                values.add(new String[] {name, fields[i + 1]});
            }
        }
        // The pressed button is sent last, named with the form prefix and carrying its bare name
        // as its value.
        values.add(new String[] {formId + ":" + button, button});
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + form.group(2).replace("&amp;", "&")));
        if (form.group(3).contains("multipart/form-data")) {
            return send(request.header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(multipart(values, files))).build());
        }
        StringBuilder body = new StringBuilder();
        for (String[] v : values) {
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(v[0], StandardCharsets.UTF_8))
                .append('=').append(URLEncoder.encode(v[1], StandardCharsets.UTF_8));
        }
        return send(request.header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
    }

    private static final String BOUNDARY = "----esa-test-boundary";

    /** The multipart body: a file field whose value was set uploads the file of that path. */
    private static byte[] multipart(List<String[]> values, List<String> files) throws Exception {
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        // Each pair becomes one part. A pair whose name is a file field uploads the bytes at the
        // path in its value, using that path's file name and the text/xml type.
        for (String[] v : values) {
            boolean file = files.contains(v[0]);
            String name = file ? new java.io.File(v[1]).getName() : null;
            body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + v[0] + "\""
                    + (file ? "; filename=\"" + name + "\"\r\nContent-Type: text/xml" : "") + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            body.write(file ? java.nio.file.Files.readAllBytes(java.nio.file.Path.of(v[1])) : v[1].getBytes(StandardCharsets.UTF_8));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // File fields the caller did not set still get an empty part with an empty filename, as a
        // browser sends for a file that was not chosen.
        for (String file : files) {
            if (values.stream().noneMatch(v -> v[0].equals(file))) {
                body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + file
                        + "\"; filename=\"\"\r\nContent-Type: application/octet-stream\r\n\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        // The closing delimiter is the boundary followed by two hyphens, which ends the body.
        body.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return body.toByteArray();
    }
}
