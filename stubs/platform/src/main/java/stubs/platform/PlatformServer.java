/*
 * Stand-in for the repository/governance server ("the platform") that the Policy Manager server part
 * (policy-server) plugs into. It does the host's part and no more: an in-memory H2 database with the host's tables
 * and the product's (DDL of the plug-in), an embedded ActiveMQ broker with the JNDI names the product looks
 * up, one Spring context joining the host's beans (stubs/platform/platform-context.xml) with the plug-ins'
 * (classpath*:META-INF/platform/*.xml), the repository loaded from a folder, delivery of the queues' messages
 * to the plug-ins' message listeners (as an EJB container to message-driven beans), and loopback HTTP with
 * basic authentication that serves the servlet beans whose names are paths.
 */
package stubs.platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.servlet.DispatcherType;
import javax.servlet.Servlet;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

import com.hp.ixretia.repository.sdm.ArtifactBase;
import com.hp.ixretia.security.auth.SecurityContext;
import com.hp.ixretia.spring.BeanFactoryHelper;
import com.ixretia.policy.Configuration;

/**
 * The platform: {@code PlatformServer PORT FOLDER USER:PASSWORD[:ROLE,...]...}.
 */
public class PlatformServer {

    private static final String PROPERTIES_FILE = "policy.manager.properties.file";

    private static final String DEFAULT_PROPERTIES = "com/ixretia/policy/policy-manager.properties";

    /** Warns that final methods of the DAOs' base class are not proxied, which they need not be. */
    private static final Logger QUIET = Logger.getLogger("org.springframework.aop.framework.CglibAopProxy");

    private final int port;

    private final File folder;

    private final Map<String, String> passwords = new LinkedHashMap<String, String>();

    private final Map<String, SecurityContext> users = new LinkedHashMap<String, SecurityContext>();

    private final String uri;

    private BrokerService broker;

    private GenericApplicationContext context;

    private final List<Connection> connections = new ArrayList<Connection>();

    private Server http;

    private List<ArtifactBase> artifacts;

    /**
     * @param port the loopback port
     * @param folder the folder whose XML documents the repository holds
     * @param userArguments <code>USER:PASSWORD[:ROLE,...]</code> each
     * @throws IllegalArgumentException when a user argument is malformed
     */
    public PlatformServer(int port, File folder, String... userArguments) {
        this.port = port;
        this.folder = folder;
        this.uri = "http://127.0.0.1:" + port + "/";
        for (String user : userArguments) {
            String[] parts = user.split(":", 3);
            if (parts.length < 2 || parts[0].length() == 0) {
                throw new IllegalArgumentException(user);
            }
            passwords.put(parts[0], parts[1]);
            users.put(parts[0], new SecurityContext(parts[0], new HashSet<String>(parts.length < 3
                ? new ArrayList<String>() : Arrays.asList(parts[2].split(",")))));
        }
    }

    public static void main(String[] args) throws Exception {
        PlatformServer server;
        try {
            if (args.length < 3 || !new File(args[1]).isDirectory()) {
                throw new IllegalArgumentException();
            }
            server = new PlatformServer(Integer.parseInt(args[0]), new File(args[1]),
                Arrays.copyOfRange(args, 2, args.length));
        } catch (IllegalArgumentException e) {
            System.err.println(new PlatformL10n("server.usage").getString());
            System.exit(1);
            return;
        }
        server.start();
        System.out.println(new PlatformL10n("server.started").arg(server.getUri()).getString());
        System.out.println(new PlatformL10n("server.repository").arg(server.getRestRepositoryUri()).getString());
        for (ArtifactBase artifact : server.artifacts) {
            System.out.println(new PlatformL10n("server.artifact").arg(artifact.get_artifactSdmName())
                .arg(server.getRestRepositoryUri() + server.getRepository().getArtifactPath(artifact.get_uuid()).substring(1))
                .arg(artifact.get_uuid()).getString());
        }
        for (String page : server.getPages().keySet()) {
            System.out.println(new PlatformL10n("server.page").arg(server.getUri() + page.substring(1).replace("*", ""))
                .getString());
        }
    }

    /**
     * @return the names of the queues: the configured ones and the default one
     */
    static List<String> queueNames() {
        List<String> names = new ArrayList<String>(Arrays.asList(Configuration.getQueueNames()));
        names.add(Configuration.getQueueDefault());
        return names;
    }

    public void start() throws Exception {
        if (System.getProperty("java.util.logging.config.file") == null) {
            Logger.getLogger("").setLevel(Level.WARNING);
            QUIET.setLevel(Level.SEVERE);
        }
        configure();
        broker = new BrokerService();
        broker.setBrokerName("platform-" + port);
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setAdvisorySupport(false);
        broker.start();

        context = new GenericApplicationContext();
        Properties settings = new Properties();
        settings.setProperty("platform.uri", uri);
        settings.setProperty("platform.broker", "vm://platform-" + port + "?create=false");
        settings.setProperty("platform.database", "jdbc:h2:mem:platform-" + port + ";DB_CLOSE_DELAY=-1");
        PropertySourcesPlaceholderConfigurer placeholders = new PropertySourcesPlaceholderConfigurer();
        placeholders.setProperties(settings);
        context.addBeanFactoryPostProcessor(placeholders);
        XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(context);
        reader.loadBeanDefinitions("classpath:stubs/platform/platform-context.xml");
        reader.loadBeanDefinitions("classpath*:META-INF/platform/*.xml");
        context.refresh();
        BeanFactoryHelper.setApplicationContext(context);

        artifacts = getRepository().load(folder);

        ConnectionFactory factory = context.getBean(ConnectionFactory.class);
        // Every message listener consumes every queue, whatever single destination it would be
        // bound to as a message-driven bean in an EJB container. Where several listeners share a
        // queue, each message goes to only one of them, since a JMS queue hands each message to
        // one consumer.
        for (MessageListener listener : context.getBeansOfType(MessageListener.class).values()) {
            for (String queue : queueNames()) {
                Connection connection = factory.createConnection();
                Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                session.createConsumer(new ActiveMQQueue(queue)).setMessageListener(listener);
                connection.start();
                connections.add(connection);
            }
        }

        ServletContextHandler handler = new ServletContextHandler();
        handler.addFilter(new FilterHolder(new BasicAuthenticationFilter(passwords, users)), "/*", null);
        for (Map.Entry<String, Servlet> page : getPages().entrySet()) {
            handler.addServlet(new ServletHolder(page.getValue()), page.getKey());
        }
        http = new Server(new InetSocketAddress("127.0.0.1", port));
        http.setHandler(handler);
        http.start();
    }

    /**
     * Writes the configuration the product reads: the file named by the system property
     * <code>policy.manager.properties.file</code> (else the product's default) with absolute paths, and the URIs
     * of this server; the system property then names the written file.
     */
    private void configure() throws IOException {
        Properties properties = new Properties();
        String base = System.getProperty(PROPERTIES_FILE);
        InputStream in = base == null ? Configuration.class.getClassLoader().getResourceAsStream(DEFAULT_PROPERTIES)
            : new FileInputStream(base);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        File directory = base == null ? new File(".").getAbsoluteFile() : new File(base).getAbsoluteFile().getParentFile();
        for (String key : new String[] {"local.directory", "extensions.dir"}) {
            String value = properties.getProperty(key);
            if (value != null && !new File(value.trim()).isAbsolute()) {
                properties.setProperty(key, new File(directory, value.trim()).getPath());
            }
        }
        String rest = uri + "ixretia/platform/rest/";
        properties.setProperty("shared.uri", uri);
        properties.setProperty("service.catalog.uri", uri);
        properties.setProperty("repository.uri", rest);
        properties.setProperty("rest.repository.uri", rest + "repository/");
        properties.setProperty("store.assertions.default.uri", rest + "repository/assertions/");
        properties.setProperty("document.data.uri", rest + "repository/documents/");
        File file = File.createTempFile("platform-" + port + "-", ".properties");
        file.deleteOnExit();
        OutputStream out = new FileOutputStream(file);
        try {
            properties.store(out, "Policy Manager configuration of the platform on " + uri);
        } finally {
            out.close();
        }
        System.setProperty(PROPERTIES_FILE, file.getPath());
    }

    public void stop() throws Exception {
        if (http != null) {
            http.stop();
        }
        for (Connection connection : connections) {
            try {
                connection.close();
            } catch (JMSException e) {
                // the broker stops anyway
            }
        }
        if (context != null) {
            context.close();
        }
        if (broker != null) {
            broker.stop();
        }
    }

    /**
     * @return the servlet beans whose names are paths, by path
     */
    public Map<String, Servlet> getPages() {
        Map<String, Servlet> pages = new LinkedHashMap<String, Servlet>();
        for (Map.Entry<String, Servlet> bean : context.getBeansOfType(Servlet.class).entrySet()) {
            if (bean.getKey().startsWith("/")) {
                pages.put(bean.getKey(), bean.getValue());
            }
        }
        return pages;
    }

    public String getUri() {
        return uri;
    }

    public String getRestRepositoryUri() {
        return uri + "ixretia/platform/rest/repository/";
    }

    public GenericApplicationContext getContext() {
        return context;
    }

    public PlatformRepository getRepository() {
        return context.getBean(PlatformRepository.class);
    }
}
