package cz.drabevex.sql.mapping;

import java.util.Properties;

/**
 * Popisuje atribut persistentni tridy, ktery je klicem.
 */
public class Identifier extends Property {

    public static final String AUTOINC_GENERATOR = "auto";
    public static final String CUSTOM_GENERATOR = "custom";
    public static final String NONE_GENERATOR = "none";

    /**
     * With this default, an identifier with no generator attribute counts as auto-increment and is
     * left out of insert statements.
     */
    private String generatorName = AUTOINC_GENERATOR;

    private Generator generator;
    private String generatorClass;

    private Properties properties;

    /**
     * @return vraci nazev generatoru
     */
    public String getGeneratorName() {
        return generatorName;
    }

    /**
     * Nastavuje nazev generatoru
     *
     * @param gen nazev generatoru
     */
    public void setGeneratorName(String gen) {
        this.generatorName = gen;
    }

    public String getGeneratorClass() {
        return generatorClass;
    }

    public void setGeneratorClass(String generatorClass) {
        this.generatorClass = generatorClass;
    }

    public Properties getGeneratorProperties() {
        return properties;
    }

    public void setGeneratorProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * Loads generatorClass and uses its no-argument constructor. If loading or construction fails,
     * MappingException is thrown; if the object is not a Generator, generator keeps its previous
     * value, so generateId may return null.
     */
    public void createGenerator() throws MappingException {
        if (generatorClass != null) {
            try {
                final Object instance = Class.forName(generatorClass).newInstance();
                if ((instance != null) && instance instanceof Generator) {
                    this.generator = (Generator) instance;
                }
            } catch (Exception e) {
                throw new MappingException("cannot create generator: " + generatorClass, e);
            }
        }
    }

    /**
     * Generuje klic persistentni tridy
     *
     * @return objekt predstavujici hodnotu klice
     */
    public Object generateId() {
        // The same Properties object from the mapping is passed on every call.
        if (generator != null) {
            return generator.generate(properties);
        }
        return null;
    }

    /**
     * Vraci informaci o tom, zda-li je generovani klice nastaveno na auto.
     *
     * @return <code>true</code> pokud je generovani klice nastaveno na auto,
     *         j.n. <code>false</code>
     */
    public boolean isAuto() {
        // A null name counts as auto, matching the default; isCustom and isNotGenerated are then
        // both false.
        if (generatorName == null) {
            return true;
        } else {
            return generatorName.equals(AUTOINC_GENERATOR);
        }
    }

    /**
     * Vraci informaci o tom, zda-li je generovani klice nastaveno na custom.
     *
     * @return <code>true</code> pokud je generovani klice nastaveno na custom,
     *         j.n. <code>false</code>
     */
    public boolean isCustom() {
        if (generatorName == null) {
            return false;
        } else {
            return generatorName.equals(CUSTOM_GENERATOR);
        }
    }

    /**
     * Vraci informaci o tom, zda-li je generovani klice nastaveno na none.
     *
     * @return <code>true</code> pokud je generovani klice nastaveno na none,
     *         j.n. <code>false</code>
     */
    public boolean isNotGenerated() {
        if (generatorName == null) {
            return false;
        } else {
            return generatorName.equals(NONE_GENERATOR);
        }
    }

}
