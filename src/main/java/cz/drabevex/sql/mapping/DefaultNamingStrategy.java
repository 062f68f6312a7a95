package cz.drabevex.sql.mapping;

/**
 * Vychozi strategie: tabulka podle jmena tridy bez balicku, sloupec podle jmena atributu,
 * uvedene nazvy beze zmeny.
 */
public class DefaultNamingStrategy implements NamingStrategy {

    public static final NamingStrategy INSTANCE = new DefaultNamingStrategy();

    public String classToTableName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }

    public String propertyToColumnName(String propertyName) {
        return propertyName;
    }

    public String tableName(String tableName) {
        return tableName;
    }

    public String columnName(String columnName) {
        return columnName;
    }

    public String propertyToTableName(String className, String propertyName) {
        return propertyName;
    }
}
