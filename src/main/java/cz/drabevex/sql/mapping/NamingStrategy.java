package cz.drabevex.sql.mapping;

/**
 * Strategie generovani nazvu tabulek a sloupcu.
 *
 * @see Mappings
 */
public interface NamingStrategy {

    /**
     * Transformuje nazev tridy na nazev tabulky.
     * Provede se pokud neni uvedeno/pouzito {@link cz.drabevex.sql.mapping.PersistentClass#setTable(String)}.
     *
     * @param className nazev tridy
     * @return nazev tabulky.
     */
    public String classToTableName(String className);

    /**
     * Transformuje nazev atributu na nazev sloupce.
     * Provede se pokud neni uvedeno/pouzito {@link cz.drabevex.sql.mapping.Property#setColumn(String)}.
     *
     * @param propertyName nazev atributu
     * @return nazev sloupce
     */
    public String propertyToColumnName(String propertyName);

    /**
     * Binder applies this to a table name given explicitly in the mapping; classToTableName is
     * used only when none is given.
     */
    public String tableName(String tableName);

    public String columnName(String columnName);

    public String propertyToTableName(String className, String propertyName);
}
