/*
 * Builds one shared registry of source processors and assertion validators declared in XML
 * extension descriptors. The constructor walks a fixed sequence of plugins: first the standard
 * descriptor and any extension descriptors on the classpath, then jar files in the configured
 * extensions directory. Each discovered extension parses its descriptor, instantiates the declared
 * classes and appends them to two lists that all extensions share. Validators then go into a map
 * keyed by dialect, so a later one with the same dialect replaces an earlier one. Failures of one
 * handler or one extension are logged and skipped, and the rest stay registered.
 */
package com.ixretia.policy.validation;

import com.simontuffs.onejar.JarClassLoader;
import com.ixretia.policy.Configuration;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.validation.AssertionValidator;
import org.ixretia.policy.validation.ConfigurableExtension;
import org.ixretia.policy.validation.SourceProcessor;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ExtensionRegistry {

	// Member Data

	private static final Log cat = LogFactory.getLog(ExtensionRegistry.class);
        	
	public static final String STANDARD_DD = "com/ixretia/policy/validation/config.xml";
	public static final String EXTENSION_DD = "EXTENSION-INF/extension.xml";

	public static final String ELEMENT_SOURCE_PROCESSOR = "source-processor";
	public static final String ELEMENT_ASSERTION_VALIDATOR = "assertion-validator";
	
	public static final String ATTRIBUTE_CLASSNAME = "class";
	
	/**
	 * Created lazily by getInstance() under the class lock and never reset, so the extension scan
	 * runs at most once.
	 */
	private static ExtensionRegistry instance = null;
	
	// plugin lists
	private List<Plugin> plugins = new ArrayList<Plugin>();
	
	/**
	 * Keeps discovery order across plugins; getSourceProcessors() hands out a copy as an array.
	 */
	private List<SourceProcessor> sourceProcessors;
	/**
	 * Keyed by each validator's dialect and handed out as the live map by
	 * getAssertionValidators(), so callers see later add and remove calls.
	 */
	private Map<QName, AssertionValidator> assertionValidators;
	

	// Initalization and processing
	
	public static ExtensionRegistry getInstance() {
		// Locking on the class means that concurrent first calls construct only one registry.
		synchronized (ExtensionRegistry.class) {
			if (instance == null) {			
				String dir = null;
				try {
					// A missing configuration entry is treated as having no extensions directory,
					// which leaves out the file plugin.
					dir = Configuration.getExtensionsDir();
				} catch (NoSuchElementException e) {}
				instance = new ExtensionRegistry(dir);
				cat.info(new L10n("extensions.using-extensions-registry").arg(instance).getString());
			}
		}
		
		return instance;
	}
	
	// returns source processors and assertion validators
	public SourceProcessor[] getSourceProcessors() {
		return sourceProcessors.toArray(new SourceProcessor[sourceProcessors.size()]);
	}
    /**
     * Returns the internal map itself, not a copy, so changes made through it alter the registry.
     */
    public Map getAssertionValidators() {
        return assertionValidators;
    }
    
    // add/remove some source/assertion handlers
    public void addSourceProcessor(SourceProcessor sp) {
        sourceProcessors.add(sp);
    }
    public void removeSourceProcessor(SourceProcessor sp) {
        sourceProcessors.remove(sp);
    }
    public void addAssertionValidator(AssertionValidator av) {
        // Replaces any validator already registered for the same dialect.
        assertionValidators.put(av.getDialect(), av);
    }
    public void removeAssertionValidator(AssertionValidator av) {
        // Removes whatever validator holds this dialect, even if it is a different instance from
        // av.
        assertionValidators.remove(av.getDialect());
    }
    
	
	private ExtensionRegistry(String dir) {
		
		// Create Plugins, go over them and process every extension
		
        // 0. -- add plugin which checks the standard configuration
        // file on the classpath
        plugins.add(new ClasspathPlugin(STANDARD_DD));
        
        // 1. -- add plugin which checks extension descriptors on the
        // classpath; plugins are processed in the order they are added,
        // so validators of later plugins override earlier ones
        plugins.add(new ClasspathPlugin(EXTENSION_DD));
        
        // 2. -- add plugin which scans the extensions directory for 
        // installed extension jars
        if (dir != null) {
            // Only added when a directory is configured, so the file scan is optional.
            plugins.add(new FilePlugin(dir));
        }
        
        // Go over plugins, collect all contained extensions
        List<SourceProcessor> spList = new ArrayList<SourceProcessor>();
        // Both lists are filled by every extension in turn and are turned into the final
        // structures only after all plugins have run.
        List<AssertionValidator> vhList = new ArrayList<AssertionValidator>();
        
        try { 
            // The outer catch covers failures of getExtensions(), which end the whole scan;
            // handlers collected before that point are still registered below.
            for (Plugin p : plugins) {
                for (ExtensionBase ext : p.getExtensions()) {
                    try {
                        // A failure in one extension is logged and the loop moves on; handlers it
                        // added before failing stay in the lists.
                        ext.process(spList, vhList);
                    } catch (Throwable t) {
                        cat.warn(new L10n("extensions.failed-process-extension").arg(ext).getString(), t);
                    }
                }
                
            }
        } catch (Throwable t) {
            cat.warn(new L10n("extensions.failed-initialize-extensions").getString(), t);
        }
        
        // Create internal data structures
        
        sourceProcessors = new ArrayList<SourceProcessor>(spList.size());
        for (Iterator it = spList.iterator(); it.hasNext(); ) {
        	SourceProcessor sp = (SourceProcessor)it.next();
        	sourceProcessors.add(sp);
        }
        	
        assertionValidators = new HashMap<QName, AssertionValidator>(vhList.size());
        for (Iterator it = vhList.iterator(); it.hasNext(); ) {
        	AssertionValidator av = (AssertionValidator)it.next();
        	// Inserting in list order means the last validator for a dialect wins; two validators
        	// with the same dialect give a map of size 1, and that size is what the log below
        	// reports.
        	assertionValidators.put(av.getDialect(), av);
        }
        
        cat.info(new L10n("extensions.registered-source-processors").arg(sourceProcessors.size()).getString());
        cat.info(new L10n("extensions.registered-assertion-validators").arg(assertionValidators.size()).getString());
        
	}

	
	//-- private classes
	
	/**
	 * Base class for extensions knowing how to process an extension.xml 
	 * deployment descriptor
	 */
	private static abstract class ExtensionBase {
		/**
		 * Parses this extension's descriptor and appends its handlers to the given lists, which
		 * are shared by all extensions.
		 */
		public abstract void process(List<SourceProcessor> spList, List<AssertionValidator> vhList) throws IOException, XMLException;
		
        /** 
         * Processes the extension.xml stream, instantiates handlers and calls their
         * initialize() methods
         */
        protected void processPackage(InputStream in, List<SourceProcessor> spList, List<AssertionValidator> vhList) throws XMLException {
        	
            Element dd;
            // The stream is not closed here; the subclasses' process() methods open it and close
            // it.
            dd = DOMHelper.parse(new InputSource(in), null);
            
            NodeList list;
            
            // The tag names match the element constants, and the constants themselves are passed
            // on because processHandlers() compares type by reference, not by equals().
            list = dd.getElementsByTagName("source-processor");
            processHandlers(ELEMENT_SOURCE_PROCESSOR, list, spList);
        
            // Processors are handled before validators, so an exception from a validator does not
            // remove processors already added from the same descriptor.
            list = dd.getElementsByTagName("assertion-validator");
            processHandlers(ELEMENT_ASSERTION_VALIDATOR, list, vhList);
                        
        }
        /**
         * Instantiates and initializes all handlers of given type. 
         */
        private void processHandlers(String type, NodeList list, List collection) {
        	// Each element is loaded, optionally initialized, then registered; a failure to load
        	// or initialize skips only the current element.
        	int N = list.getLength();
        	for (int i = 0; i < N; i++) {
        		Element e = (Element)list.item(i);
        		// The class attribute names the handler implementation to instantiate.
        		String className = e.getAttribute(ATTRIBUTE_CLASSNAME);
        		Object handler = null;
        		try { 
        			handler = loadHandler(className);
    			} catch (Throwable t) {
                    cat.warn(new L10n("extensions.failed-instantiate-handler-class")
                            .arg(className).getString(), t);
                    continue;
                }
        		
        		// configure
        		if (handler instanceof ConfigurableExtension) {
        			// Initialization receives the declaring element, so a handler can read its own
        			// settings from the descriptor; a handler whose initialization fails is not
        			// registered.
        			try {
        				((ConfigurableExtension)handler).initialize(e);
        			} catch (Throwable t) {
                        cat.warn(new L10n("extensions.failed-initialize-handler")
                                .arg(handler).getString(), t);
                        continue;
                    }
        		}   
                
                // register
        		if (ELEMENT_SOURCE_PROCESSOR == type) {     
        			// A class that loads but has the wrong type is logged and dropped rather than
        			// added.
        			if (handler instanceof SourceProcessor) {
        				collection.add(handler);
        				cat.debug("source processor " + handler + " registered");
        			} else {
        				cat.warn(new L10n("extensions.declared-isnot-source-processor")
                                .arg(className).getString());
        			}
        		} else if (ELEMENT_ASSERTION_VALIDATOR == type) {
        			if (handler instanceof AssertionValidator) {
        				// A null dialect is not caught here; the exception leaves
        				// processPackage(), skips the rest of this descriptor and is logged by the
        				// extension-level catch in the constructor.
        				if (((AssertionValidator)handler).getDialect() == null) {
        					throw new IllegalArgumentException(
                                new L10n("extensions.dialect-null").getString());
        				}
        				collection.add(handler);
        				cat.debug("assertion validator " + handler + " registered");
                        // Writes the resolved dialect back onto the descriptor element after
                        // registration.
                        e.setAttribute("dialect", ((AssertionValidator)handler).getDialect().toString());
        			} else {
        				cat.warn(new L10n("extensions.declared-isnot-assertion-validator")
                                .arg(className).getString());
        			}
        		}
        	}
        }
        /**
		 * Instantiates the handler of the given class name.
		 */
		protected abstract Object loadHandler(String className) throws ClassNotFoundException, 
                IllegalAccessException, InstantiationException, IOException;
	}
	
    /**
     * Accessor class for extension plugins. Such plugins know how to go over their 
     * storage scope (whether classpath or filesystem) and give list of found 
     * extensions in form of their deployment descriptors <i>extension.xml</i> 
     * the extension manager can process
     */
	private interface Plugin {
		
		/**
		 * Find extensions package
		 * @return instantiated extension packages (doesn't call their process() methods)
		 * @throws IOException
		 */
		public List<ExtensionBase> getExtensions() throws IOException;
	}
	
    /** 
     * Plugin scanning classpath of the class loader that loaded it.
     */
    private static class ClasspathPlugin implements Plugin {
        /**
         * Resource name looked up on the classpath: either the standard descriptor or the
         * extension descriptor path.
         */
        private String ddName;
    	
    	private static class Extension extends ExtensionBase {
    		private URL url;
    		public Extension(URL url) {
    			this.url = url;
    		}
    		
            @Override
            protected Object loadHandler(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException, IOException {
                // Class.forName resolves through the loader that defined this class, so the
                // handler must be visible there and needs a no-argument constructor.
                return Class.forName(className).newInstance();
            }
        
            @Override
            public void process(List<SourceProcessor> spList, List<AssertionValidator> vhList) throws IOException, XMLException{
    			InputStream in = null;
        		// The stream is opened on each process() call and closed in finally, with close
        		// errors ignored.
        		try {
        			in = url.openStream();
    				processPackage(in, spList, vhList);
    			} finally {
    				if (in != null) {
    					try {
    						in.close();
    					} catch (IOException exc) {}
    				}
    			}
    		}
    	}
    	
        public ClasspathPlugin(String ddName) {
            this.ddName = ddName;
        }
        
        public List<ExtensionBase> getExtensions() throws IOException {
			List<ExtensionBase> list = new ArrayList<ExtensionBase>();
       		// getResources returns every copy of the resource on the loader's classpath, so
       		// several jars can each contribute an extension descriptor.
       		Enumeration<URL> e = getClass().getClassLoader().getResources(ddName);
    		while (e.hasMoreElements()) {
    			list.add(new Extension(e.nextElement()));
    		}
       		return list;
        }
        
    }
    
    /** 
     * Plugin serving filesystem
     */
    private static class FilePlugin implements Plugin {
    	private String path;
    	/**
    	 * One loader is shared by all jars found in the directory, created with this class's
    	 * loader as parent.
    	 */
    	private JarClassLoader loader;
    	private class Extension extends ExtensionBase {
    		
    		private File jarFile;
    		public Extension(File jarFile) {
				this.jarFile = jarFile;
			}
    		
            @Override
            protected Object loadHandler(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException, IOException {
                // The jar's absolute path is passed to the loader with the class name before the
                // class is loaded through it.
                loader.load(className, jarFile.getAbsolutePath());
                return loader.loadClass(className).newInstance();
            }
        
            @Override
            public void process(List<SourceProcessor> spList, List<AssertionValidator> vhList) throws IOException, XMLException{
                InputStream in = null;
                JarFile jar = null;
        		try {
        			// Only the descriptor at the fixed extension path inside the jar is read; a
        			// jar without it is reported and skipped.
        			jar = new JarFile(jarFile);
        			JarEntry entry = jar.getJarEntry(EXTENSION_DD);
        			if (entry == null) {
        				cat.warn(new L10n("extensions.file-isnot-extension-package")
                                .arg(jar.getName()).getString());
        			} else {
                        in = jar.getInputStream(entry);
                        processPackage(in, spList, vhList);
        			}
        		} finally {
        			// The entry stream is closed before the jar, and close failures are ignored so
        			// they do not replace an earlier exception.
        			if (in != null) {
        				try {
        					in.close();
        				} catch (IOException e) {}
        			}
        			if (jar != null) {
        				try {
        					jar.close();
        				} catch (IOException e) {}
        			}
        		}
        	}
    	}
    
        public FilePlugin(String path) {
    		this.path = path;
    		this.loader = new JarClassLoader(getClass().getClassLoader());
    	}
    	
        public List<ExtensionBase> getExtensions() throws IOException {
    		
            // find all jars in a specified directory
            File dir = new File(path);
            
            File[] jars = null;
            // A missing path, or one that is not a directory, only logs a warning and yields an
            // empty extension list.
            if (dir.isDirectory() && dir.exists()) {
                jars = dir.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        // The match is case-sensitive, so a name ending in upper-case JAR is not
                        // picked up.
                        return (name.endsWith(".jar"));
                    }
                });
            } else {
            	cat.warn(new L10n("extensions.extensions-directory-isnot-directory")
                    .arg(path).getString());
            }
            // listFiles also returns null when the directory cannot be read, so both cases fall
            // back to an empty array.
            if (jars == null) jars = new File[0];
            
        	List<ExtensionBase> list = new ArrayList<ExtensionBase>(jars.length);
    		// File.listFiles promises no order, so the order in which jars, and thus their
    		// validators, are processed is not fixed.
    		for (File f : jars) {
    			list.add(new Extension(f));
    		}
    		
    		return list;
        }
    	
    }
    

}
