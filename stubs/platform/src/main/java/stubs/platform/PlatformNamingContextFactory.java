/*
 * Part of the stand-in for the platform (see PlatformServer): the application server's JNDI, named by the
 * stand-in's jndi.properties. It binds java:comp/env/jms/ConnectionFactory and java:comp/env/QUEUE for every
 * queue of the product's configuration.
 */
package stubs.platform;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.jndi.ReadOnlyContext;

import com.hp.ixretia.spring.BeanFactoryHelper;

/**
 * Gives the JNDI names of the JMS connection factory and queues.
 */
public class PlatformNamingContextFactory implements InitialContextFactory {

    public static final String ENV = "java:comp/env/";

    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        Map<String, Object> bindings = new HashMap<String, Object>();
        bindings.put(ENV + "jms/ConnectionFactory", BeanFactoryHelper.getBean(ConnectionFactory.class));
        for (String queue : PlatformServer.queueNames()) {
            bindings.put(ENV + queue, new ActiveMQQueue(queue));
        }
        return new ReadOnlyContext(environment, bindings);
    }
}
