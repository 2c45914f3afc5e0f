/*
 * Stand-in for the maker's Spring helper (com.hp.ixretia.spring): gives access to the
 * product's Spring context. The command-line tools get an empty GenericApplicationContext
 * (Spring 4.3); a host (the platform stand-in) sets the context it has built.
 */
package com.hp.ixretia.spring;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Static access to the product's Spring application context, with reference-counted
 * start and stop for stand-alone JVMs.
 */
public final class BeanFactoryHelper {

    private static final Log cat = LogFactory.getLog(BeanFactoryHelper.class);

    private static ConfigurableApplicationContext context;

    private static int useCount;

    private BeanFactoryHelper() {
    }

    /**
     * Returns the application context, creating and refreshing it on first use.
     *
     * @return the context
     */
    public static synchronized ApplicationContext getApplicationContext() {
        if (context == null) {
            cat.debug("creating application context");
            GenericApplicationContext c = new GenericApplicationContext();
            c.refresh();
            context = c;
        }
        return context;
    }

    /**
     * Makes a context built by the host the one that this helper answers from.
     *
     * @param hostContext the refreshed context
     */
    public static synchronized void setApplicationContext(ConfigurableApplicationContext hostContext) {
        context = hostContext;
    }

    /**
     * Registers a user of the context; the first one creates it.
     */
    public static synchronized void use() {
        useCount++;
        getApplicationContext();
    }

    /**
     * Unregisters a user of the context; the context is closed when no user is left.
     * Extra calls are tolerated.
     */
    public static synchronized void release() {
        if (useCount > 0) {
            useCount--;
        }
        if (useCount == 0 && context != null) {
            cat.debug("closing application context");
            context.close();
            context = null;
        }
    }

    /**
     * Returns the only bean of a type.
     *
     * @param type the bean type
     * @return the bean
     * @throws org.springframework.beans.BeansException when there is no unique bean of that type
     */
    public static Object getBean(Class<?> type) {
        return getApplicationContext().getBean(type);
    }

    /**
     * Returns a bean by name.
     *
     * @param name the bean name
     * @return the bean
     * @throws org.springframework.beans.BeansException when there is no such bean
     */
    public static Object getBean(String name) {
        return getApplicationContext().getBean(name);
    }
}
