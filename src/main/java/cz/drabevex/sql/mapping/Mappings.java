/*
 * Singleton registry that maps Java Class objects to their PersistentClass models. The static
 * initializer first fills the set of base type names and then calls configure. configure reads
 * /executor-mappings.xml from the classpath, parses it, and passes the document to Binder.bind
 * together with INSTANCE.
 */
package cz.drabevex.sql.mapping;

import cz.drabevex.util.XMLHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.xml.sax.InputSource;

/**
 * Slouzi pro mapovani persistentnich tid.
 */
public class Mappings {

    /**
     * Declared ahead of the static block, so it already exists when configure binds into it.
     */
    private static final Mappings INSTANCE = new Mappings();

    public static final String EXECUTOR_MAPPINGS = "/executor-mappings.xml";

    private static final Log log = LogFactory.getLog(Mappings.class);

    /**
     * Keyed by the Class object itself, not by the class name.
     */
    private Map classes;

    private NamingStrategy namingStrategy = DefaultNamingStrategy.INSTANCE;

    private static Set SUPPORTED_JAVA_TYPES;

    Mappings() {
        classes = new HashMap();
    }

    /**
     * Pridani nove persistentni tridy do mapy.
     *
     * @param persistentClass nova persistentni trida.
     * @throws MappingException pokud modifikace nad persistentni tridou nemuze byt provedena
     */
    public void addClass(PersistentClass persistentClass)
            throws MappingException {
        // A second mapping for the same class replaces the first; this only logs a warning.
        Object old = classes.put(persistentClass.getMappedClass(), persistentClass);
        if (old != null) {
            log.warn("duplicate class mapping: " + persistentClass.getMappedClass().getName());
        }
    }

    static {
        // Must be filled before configure runs, because PersistentClass.addNewProperty checks
        // isBaseJavaType while binding.
        SUPPORTED_JAVA_TYPES = new HashSet();

        SUPPORTED_JAVA_TYPES.add("boolean");
        SUPPORTED_JAVA_TYPES.add("char");
        SUPPORTED_JAVA_TYPES.add("byte");
        SUPPORTED_JAVA_TYPES.add("short");
        SUPPORTED_JAVA_TYPES.add("int");
        SUPPORTED_JAVA_TYPES.add("long");
        SUPPORTED_JAVA_TYPES.add("float");
        SUPPORTED_JAVA_TYPES.add("double");
        SUPPORTED_JAVA_TYPES.add("java.lang.Boolean");
        SUPPORTED_JAVA_TYPES.add("java.lang.Character");
        SUPPORTED_JAVA_TYPES.add("java.lang.Byte");
        SUPPORTED_JAVA_TYPES.add("java.lang.Short");
        SUPPORTED_JAVA_TYPES.add("java.lang.Integer");
        SUPPORTED_JAVA_TYPES.add("java.lang.Long");
        SUPPORTED_JAVA_TYPES.add("java.lang.Float");
        SUPPORTED_JAVA_TYPES.add("java.lang.Double");
        SUPPORTED_JAVA_TYPES.add("java.lang.String");
        SUPPORTED_JAVA_TYPES.add("java.math.BigDecimal");
        SUPPORTED_JAVA_TYPES.add("java.math.BigInteger");
        SUPPORTED_JAVA_TYPES.add("java.util.Date");
        SUPPORTED_JAVA_TYPES.add("java.util.Calendar");
        SUPPORTED_JAVA_TYPES.add("java.sql.Timestamp");
        SUPPORTED_JAVA_TYPES.add("java.sql.Date");
        SUPPORTED_JAVA_TYPES.add("java.sql.Time");

        // Only MappingException is caught and logged, so a missing or invalid resource leaves an
        // empty or partial registry. Any other runtime exception fails class initialization.
        try {
            configure();
        } catch (MappingException e) {
            log.error("cannot map classes to tables", e);
        }
    }

    /**
     * Calling this again binds into the same INSTANCE, replacing existing entries with duplicate
     * warnings.
     */
    public static void configure() throws MappingException {
        log.info("Mapping resource: "+EXECUTOR_MAPPINGS);

        InputStream xmlInputStream =
                INSTANCE.getClass().getResourceAsStream(EXECUTOR_MAPPINGS);

        if (xmlInputStream == null) {
            throw new MappingException("Resource: "+EXECUTOR_MAPPINGS+" not found");
        }
        try (xmlInputStream) {
            List errors = new ArrayList();
            Document doc =
                    XMLHelper.createSAXReader("XML InputStream", errors).read(new InputSource(xmlInputStream));

            // Only the first collected error becomes the cause.
            if (errors.size() != 0) {
                throw new MappingException("invalid mapping", (Throwable) errors.get(0));
            }

            Binder.bind(doc, INSTANCE);

        } catch (DocumentException | IOException e) {
            throw new MappingException("Error reading resource: " + EXECUTOR_MAPPINGS, e);
        } catch (MappingException me) {
            throw new MappingException("Error reading resource: " + EXECUTOR_MAPPINGS, me);
        }
    }


    /**
     * @param clazz trida, pro kterou chceme ziskat persistentni tridu.
     * @return {@link cz.drabevex.sql.mapping.PersistentClass}
     */
    public PersistentClass getClass(Class clazz) {
        // Returns null for an unmapped class; a subclass does not match its mapped superclass.
        return (PersistentClass) classes.get(clazz);
    }

    /**
     * Defaultni naming strategy
     *
     * @return defaultni naming strategy {@link cz.drabevex.sql.mapping.NamingStrategy}
     */
    public NamingStrategy getNamingStrategy() {
        return namingStrategy;
    }

    /**
     * Exact string match: "int" and "java.lang.Integer" match, "Integer" does not.
     */
    public static boolean isBaseJavaType(String type) {
        return SUPPORTED_JAVA_TYPES.contains(type);
    }

	public static Mappings getInstance() {
		return INSTANCE;
	}
}
