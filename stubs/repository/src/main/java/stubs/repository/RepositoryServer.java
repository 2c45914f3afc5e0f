/*
 * Stands in for the repository server: a small replacement of its REST interface that answers the
 * requests of the HTTP store (policy-s2) from a folder, on a loopback port.
 */
package stubs.repository;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Repository REST interface over a folder: a resource is an XML file (its URI path is its path in the
 * folder), a collection a directory; the earlier revisions of FOLDER/a/b are FOLDER/.history/a/b/1, 2...
 * Name and description come from the document's <code>name</code> attribute and description element.
 * Every request needs HTTP basic authentication as one of the users.
 * <ul>
 * <li>GET resource: the stored document; GET resource?meta&amp;desc&amp;data (any part parameter): rest:resource;
 * both 304 when not changed since If-Modified-Since</li>
 * <li>GET resource?history: rest:data representation="history" with one rest:resource per revision</li>
 * <li>GET collection[?pageSize=N&amp;page=P][&amp;cs_name=V][&amp;cs_description=V]: rest:searchResults sorted
 * by name (pages from 1, V matches case-insensitively with * as wildcard)</li>
 * <li>POST collection?create&amp;resource=NAME, resource?update (body: the document, or rest:resource with
 * it in rest:data), resource?delete (kept in the history), resource?purge: rest:resource xlink:href</li>
 * <li>errors: <code>&lt;rest:error code="{rest namespace}CODE" url=".."/&gt;</code>, CODE accessDenied (401),
 * documentNotFound (404), documentAlreadyExists (409)</li>
 * </ul>
 */
public class RepositoryServer implements HttpHandler {

    private static final String REST = "http://ixretia.com/2005/05/soa/resource";

    private static final String NAMESPACES = " xmlns:rest=\"" + REST + "\""
        + " xmlns:a=\"http://ixretia.com/2005/05/soa/model/artifact\""
        + " xmlns:g=\"http://ixretia.com/2005/05/soa/model/propertyGroup\""
        + " xmlns:p=\"http://ixretia.com/2005/05/soa/model/property\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"";

    /** The part parameters of a resource URI: with none, a GET answers the document itself. */
    private static final List<String> PARTS = Arrays.asList("meta", "desc", "data", "acl", "history", "rss");

    private final File root;

    private final Properties users;

    private final HttpServer server;

    private final AtomicInteger notModified = new AtomicInteger();

    /** An error answer. */
    private static final class Failure extends Exception {
        private final int status;

        Failure(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    /**
     * @param port the loopback port, 0 for any free one
     * @param folder the folder of the resources
     * @param users the passwords by user name
     */
    public RepositoryServer(int port, File folder, Properties users) throws IOException {
        this.root = folder.getCanonicalFile();
        this.users = users;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
    }

    /**
     * Starts the server: PORT FOLDER USER:PASSWORD...
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: repository-server PORT FOLDER USER:PASSWORD...");
            System.exit(2);
        }
        Properties users = new Properties();
        for (String user : Arrays.asList(args).subList(2, args.length)) {
            users.setProperty(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
        }
        RepositoryServer s = new RepositoryServer(Integer.parseInt(args[0]), new File(args[1]), users);
        s.start();
        System.out.println("Repository at http://127.0.0.1:" + s.getPort() + "/ over " + s.root);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * @return the number of 304 answers so far
     */
    public int getNotModifiedCount() {
        return notModified.get();
    }

    public void handle(HttpExchange ex) throws IOException {
        String url = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getRawPath();
        try {
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"repository\"");
                throw new Failure(401, "accessDenied");
            }
            Map<String, String> q = new HashMap<String, String>();
            for (String p : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
                q.put(p.replaceFirst("=.*", ""), URLDecoder.decode(p.replaceFirst("^[^=]*=?", ""), "UTF-8"));
            }
            File file = file(ex.getRequestURI().getPath());
            if ("POST".equals(ex.getRequestMethod())) {
                send(ex, 200, post(ex, file, q, url));
            } else if (file.isDirectory()) {
                send(ex, 200, search(file, q, url));
            } else if (q.containsKey("history")) {
                send(ex, 200, history(file, ex.getRequestURI().getPath()));
            } else if (!file.isFile()) {
                throw new Failure(404, "documentNotFound");
            } else if (ex.getRequestHeaders().containsKey("If-Modified-Since") && file.lastModified() / 1000 * 1000
                <= ZonedDateTime.parse(ex.getRequestHeaders().getFirst("If-Modified-Since"),
                    DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()) {
                notModified.incrementAndGet();
                ex.sendResponseHeaders(304, -1);
                ex.close();
            } else if (Collections.disjoint(PARTS, q.keySet())) {
                send(ex, 200, "application/xml", Files.readAllBytes(file.toPath()));
            } else {
                send(ex, 200, resource(file, history(file).length + 1, ex.getRequestURI().getPath()));
            }
        } catch (Failure f) {
            send(ex, f.status, "<rest:error" + NAMESPACES + " code=\"{" + REST + "}" + f.getMessage() + "\" url=\""
                + escape(url) + "\"/>");
        } catch (Exception e) {
            send(ex, 500, "<rest:error" + NAMESPACES + " code=\"{" + REST + "}internalError\" url=\"" + escape(url)
                + "\">" + escape(String.valueOf(e)) + "</rest:error>");
        }
    }

    private boolean authorized(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String user = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        int colon = user.indexOf(':');
        return colon > 0 && user.substring(colon + 1).equals(users.getProperty(user.substring(0, colon)));
    }

    /** The file of a URI path, which must be inside the folder. */
    private File file(String path) throws IOException, Failure {
        File file = new File(root, path).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath())) {
            throw new Failure(404, "documentNotFound");
        }
        return file;
    }

    private File[] history(File file) {
        File[] revisions = new File(new File(root, ".history"), root.toPath().relativize(file.toPath()).toString())
            .listFiles();
        if (revisions == null) {
            return new File[0];
        }
        Arrays.sort(revisions, Comparator.comparing(f -> Integer.valueOf(f.getName())));
        return revisions;
    }

    private String post(HttpExchange ex, File file, Map<String, String> q, String url) throws Exception {
        if (q.containsKey("create")) {
            File target = file(ex.getRequestURI().getPath() + "/" + q.get("resource"));
            if (target.exists()) {
                throw new Failure(409, "documentAlreadyExists");
            }
            write(ex, target);
            url += q.get("resource");
        } else if (!file.isFile()) {
            throw new Failure(404, "documentNotFound");
        } else if (q.containsKey("purge")) {
            for (File revision : history(file)) {
                Files.delete(revision.toPath());
            }
            Files.delete(file.toPath());
        } else {
            File revisions = new File(new File(root, ".history"), root.toPath().relativize(file.toPath()).toString());
            revisions.mkdirs();
            Files.move(file.toPath(), new File(revisions, String.valueOf(history(file).length + 1)).toPath());
            if (q.containsKey("update")) {
                write(ex, file);
            }
        }
        return "<rest:resource" + NAMESPACES + " xlink:href=\"" + escape(url) + "\"/>";
    }

    /** Writes the document of the request body, or the one in the rest:data of a rest:resource body. */
    private static void write(HttpExchange ex, File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element data = factory.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
        if (REST.equals(data.getNamespaceURI())) {
            data = child(child(data, "data"), null);
        }
        file.getParentFile().mkdirs();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(data), new StreamResult(file));
    }

    /** The first child element with the local name, or the first one for null. */
    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element parse(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(file).getDocumentElement();
    }

    private static String description(Element data) {
        Element description = child(data, "description");
        return description == null ? "" : description.getTextContent();
    }

    /** The rest:resource of a revision. */
    private static String resource(File file, int revision, String path) throws Exception {
        Element data = parse(file);
        StringWriter text = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(data), new StreamResult(text));
        String artifact = "assertionDefinition".equals(data.getLocalName()) ? "a:assertionArtifact"
            : "a:hpsoaTechnicalPolicyArtifact";
        return "<rest:resource" + NAMESPACES + "><rest:metadata revision=\"" + revision + "\" revisionTime=\""
            + Instant.ofEpochMilli(file.lastModified()) + "\" path=\"" + escape(path) + "\"/><rest:descriptor><"
            + artifact + "><g:nameGroup><p:name>" + escape(data.getAttribute("name")) + "</p:name></g:nameGroup>"
            + "<g:descriptionGroup><p:description>" + escape(description(data)) + "</p:description></g:descriptionGroup></"
            + artifact + "></rest:descriptor><rest:data>" + text.toString().replaceFirst("^<\\?xml[^>]*\\?>", "")
            + "</rest:data></rest:resource>";
    }

    private String history(File file, String path) throws Exception {
        List<File> revisions = new ArrayList<File>(Arrays.asList(history(file)));
        if (file.isFile()) {
            revisions.add(file);
        }
        if (revisions.isEmpty()) {
            throw new Failure(404, "documentNotFound");
        }
        StringBuilder answer = new StringBuilder("<rest:resource" + NAMESPACES + "><rest:data representation=\"history\">");
        for (int i = 0; i < revisions.size(); i++) {
            answer.append(resource(revisions.get(i), i + 1, path));
        }
        return answer.append("</rest:data></rest:resource>").toString();
    }

    private String search(File collection, Map<String, String> q, String url) throws Exception {
        File[] files = collection.listFiles();
        Arrays.sort(files);
        List<File> found = new ArrayList<File>();
        final Map<File, String> names = new HashMap<File, String>();
        for (File file : files) {
            try {
                Element data = parse(file);
                if (matches(q.get("cs_name"), data.getAttribute("name"))
                    && matches(q.get("cs_description"), description(data))) {
                    found.add(file);
                    names.put(file, data.getAttribute("name"));
                }
            } catch (Exception e) {
                // a folder or no XML document
            }
        }
        found.sort(Comparator.comparing(names::get));
        int size = q.containsKey("pageSize") ? Integer.parseInt(q.get("pageSize")) : found.size();
        int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
        StringBuilder answer = new StringBuilder("<rest:searchResults" + NAMESPACES + " totalItemCount=\""
            + found.size() + "\" page=\"" + page + "\" pageSize=\"" + (q.containsKey("pageSize") ? size : -1) + "\">");
        for (File file : found.subList(Math.min(found.size(), (page - 1) * size), Math.min(found.size(), page * size))) {
            String path = collection.toURI().relativize(file.toURI()).getRawPath();
            answer.append("<rest:searchResult xlink:href=\"").append(escape(url + path)).append("\">")
                .append(resource(file, history(file).length + 1, new URI(url + path).getPath()))
                .append("</rest:searchResult>");
        }
        return answer.append("</rest:searchResults>").toString();
    }

    private static boolean matches(String pattern, String value) {
        return pattern == null || Pattern.compile("\\Q" + pattern.replace("*", "\\E.*\\Q") + "\\E",
            Pattern.CASE_INSENSITIVE).matcher(value).matches();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/xml; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().add("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        ex.close();
    }
}
