/*
 * Describes one mapped class: its Java class, table, identifier and named properties. It also
 * builds SQL text to select, insert, update or delete an instance, reading values through getters
 * and formatting them with Wrapper.put. addNewProperty sorts properties by type: names from
 * Mappings' base type set go into properties, which are the only ones used in queries, and all
 * others go into one_to_one. propertyNames is shared by properties, collections and maps, so a
 * name can appear only once across them. Queries quote property names with double quotes rather
 * than the bound column, and list them in HashMap order.
 */
package cz.drabevex.sql.mapping;

import cz.drabevex.sql.Wrapper;
import cz.drabevex.util.reflect.ReflectException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PersistentClass {

    public static final String DEFAULT_IDENTIFIER_COLUMN_NAME = "id";

    /**
     * Stays null until setIdentifier is called; Binder sets it for every class it binds.
     */
    private Identifier identifierProperty;

    private Class mappedClass;

    /**
     * Null for classes mapped with group="true", which makes isRecordBean false.
     */
    private String table;

    /**
     * Shared set of names across properties, one_to_one, collections and maps, used to reject a
     * duplicate of any kind.
     */
    private Set propertyNames = new HashSet();
    private Map properties = new HashMap();
    private Map one_to_one = new HashMap();

    private Map collections = new HashMap();

    private Map maps = new HashMap();
    private Map keys = new HashMap();

    /**
     * The name is recorded before routing. Example: type "int" goes to properties, while
     * "a.Address" goes to one_to_one. A null type is not in the base set, so it also goes to
     * one_to_one.
     */
    public void addNewProperty(Property prop) throws MappingException {
        if (propertyNames.contains(prop.getName())) {
            throw new MappingException(
                    "duplicate mapping for property: " +
                            getName() + '.' + prop.getName()
            );
        }
        propertyNames.add(prop.getName());
        if (Mappings.isBaseJavaType(prop.getType())) {
            properties.put(prop.getName(), prop);
        } else {
            one_to_one.put(prop.getName(), prop);
        }
    }

    /**
     * Iterates in HashMap order, not XML order.
     */
    public Iterator getPropertyIterator() {
        return properties.values().iterator();
    }

    public Iterator getOneToOneIterator() {
        return one_to_one.values().iterator();
    }

    public void addNewCollection(Property col) throws MappingException {
        if (propertyNames.contains(col.getName())) {
            throw new MappingException(
                    "duplicate mapping for collection: " + getName() + '.' + col.getName()
            );
        }
        propertyNames.add(col.getName());
        collections.put(col.getName(), col);
    }

    public Iterator getCollectionIterator() {
        return collections.values().iterator();
    }

    public void addNewMap(Property map) throws MappingException {
        if (propertyNames.contains(map.getName())) {
            throw new MappingException(
                    "duplicate mapping for map: " + getName() + '.' + map.getName()
            );
        }
        propertyNames.add(map.getName());
        maps.put(map.getName(), map);
    }

    public Iterator getMapIterator() {
        return maps.values().iterator();
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getTable() {
        return table;
    }

    public Class getMappedClass() {
        return mappedClass;
    }

    /**
     * Requires an accessible no-argument constructor on the mapped class.
     */
    public Object getClassInstance() throws InstantiationException, IllegalAccessException {
        return mappedClass.newInstance();
    }

    /**
     * Throws NullPointerException if setMappedClass has not been called yet.
     */
    public String getName() {
        return mappedClass.getName();
    }

    public boolean hasIdentifierProperty() {
        if (identifierProperty != null) {
            return true;
        }
        return false;
    }


    /**
     * @return identifier atribut
     */
    public Identifier getIdentifier() {
        return identifierProperty;
    }

    public void setIdentifier(Identifier id) {
        identifierProperty = id;
    }

    /**
     * Only base-type properties count. A class with table "orders" whose only property is an
     * Address is not a record bean.
     */
    public boolean isRecordBean() {
        if (table != null && properties.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Example: table person, identifier id, properties name and age gives select "id","name","age"
     * from "person" where "id"= followed by Wrapper.put of the bean's id (name and age may come in
     * either order). A ReflectException becomes a MappingException without its cause.
     */
    public String getSelectQuery(Object object) throws MappingException {
        if (!isRecordBean()) {
            throw new MappingException("Cannot create select query in non record bean");
        }
        if (!hasIdentifierProperty()) {
            throw new MappingException("Cannot create select query without identifier property");
        }
        try {
            final Object idValue = identifierProperty.getGetter(mappedClass).get(object);
            StringBuffer query = new StringBuffer(100);
            query.append("select ");
            query.append("\"");
            query.append(identifierProperty.getName());
            query.append("\"");
            if (properties.size() == 0) {
                throw new MappingException("no properties in persistent object");
            }
            Iterator iter = getPropertyIterator();
            while (iter.hasNext()) {
                Property prop = (Property) iter.next();
                query.append(",");
                query.append("\"");
                query.append(prop.getName());
                query.append("\"");
            }
            query.append(" from ");
            query.append("\"");
            query.append(table);
            query.append("\"");
            query.append(" where ");
            query.append("\"");
            query.append(identifierProperty.getName());
            query.append("\"");
            query.append("=");
            query.append(Wrapper.put(idValue));

            return query.toString();
        } catch (ReflectException e) {
            throw new MappingException("fail create select query");
        }
    }

    /**
     * Builds the same column list but ends with " where ", so the caller must append the
     * condition.
     */
    public String getSelectQuery(Object object, String keyName) throws MappingException {
        if (!isRecordBean()) {
            throw new MappingException("Cannot create select query in non record bean");
        }
        if (!hasIdentifierProperty()) {
            throw new MappingException("Cannot create select query without identifier property");
        }
        try {
            StringBuffer query = new StringBuffer(100);
            query.append("select ");
            if (hasIdentifierProperty()) {
                identifierProperty.getGetter(mappedClass).get(object);
                query.append("\"");
                query.append(identifierProperty.getName());
                query.append("\"");
            }
            if (properties.size() == 0) {
                throw new MappingException("no properties in persistent object");
            }
            Iterator iter = getPropertyIterator();
            while (iter.hasNext()) {
                Property prop = (Property) iter.next();
                query.append(",");
                query.append("\"");
                query.append(prop.getName());
                query.append("\"");
            }
            query.append(" from ");
            query.append("\"");
            query.append(table);
            query.append("\"");
            query.append(" where ");
            return query.toString();
        } catch (ReflectException e) {
            throw new MappingException("fail create select query");
        }
    }

    /**
     * get insert query:
     * insert into table_name (field1,field2,...) values (value1,value2,...)
     *
     * @param object
     * @return query to insert new record with data where bean is mapped
     * @throws MappingException where class is not record bean
     */
    public String getInsertQuery(Object object) throws MappingException {
        // The identifier column is written only when the generator is not auto. Its value is
        // generateId() for custom, which is null when no Generator was created, or the bean's own
        // id for none. Example with custom: insert into "person" ("id","name") values
        // (<generated>,<name>).
        if (!isRecordBean()) {
            throw new MappingException("Cannot create insert query in non record bean");
        }
        if (!hasIdentifierProperty()) {
            throw new MappingException("Cannot create insert query without identifier property");
        }
        try {
            StringBuffer query = new StringBuffer(100);
            query.append("insert into ");
            query.append("\"");
            query.append(table);
            query.append("\"");
            query.append(" (");
            if (!identifierProperty.isAuto()) {
                query.append("\"");
                query.append(identifierProperty.getName());
                query.append("\"");
                query.append(",");
            }
            if (properties.size() == 0) {
                throw new MappingException("no properties in persistent object");
            }
            // Both loops walk the same unchanged map, so the values line up with the column list.
            Iterator iter = getPropertyIterator();
            while (iter.hasNext()) {
                Property prop = (Property) iter.next();
                query.append("\"");
                query.append(prop.getName());
                query.append("\"");
                if (iter.hasNext()) {
                    query.append(",");
                }
            }
            query.append(") values (");
            if (identifierProperty.isCustom()) {
                query.append(Wrapper.put(identifierProperty.generateId()));
                query.append(",");
            } else if (identifierProperty.isNotGenerated()) {
                query.append(Wrapper.put(identifierProperty.getGetter(mappedClass).get(object)));
                query.append(",");
            }
            Iterator iter1 = getPropertyIterator();
            while (iter1.hasNext()) {
                Property prop = (Property) iter1.next();
                query.append(Wrapper.put(prop.getGetter(mappedClass).get(object)));
                if (iter1.hasNext()) {
                    query.append(",");
                }
            }
            query.append(")");
            return query.toString();
        } catch (ReflectException e) {
            throw new MappingException("fail insert select query");
        }
    }

    /**
     * Sets every base property but never the identifier, which only appears in the where clause.
     */
    public String getUpdateQuery(Object object) throws MappingException {
        if (!isRecordBean()) {
            throw new MappingException("Cannot create update query in non record bean");
        }
        if (!hasIdentifierProperty()) {
            throw new MappingException("Cannot create update query without identifier property");
        }
        try {
            // The id is read before any text is built, so a getter failure leaves no partial
            // query.
            final Object idValue = identifierProperty.getGetter(mappedClass).get(object);
            StringBuffer query = new StringBuffer(100);
            query.append("update ");
            query.append("\"");
            query.append(table);
            query.append("\"");
            query.append(" set ");

            Iterator iter = getPropertyIterator();
            while (iter.hasNext()) {
                Property prop = (Property) iter.next();
                query.append("\"");
                query.append(prop.getName());
                query.append("\"=");
                query.append(Wrapper.put(prop.getGetter(mappedClass).get(object)));
                if (iter.hasNext()) {
                    query.append(",");
                }
            }

            query.append(" where ");
            query.append("\"");
            query.append(identifierProperty.getName());
            query.append("\"");
            query.append("=");
            query.append(Wrapper.put(idValue));

            return query.toString();
        } catch (ReflectException e) {
            throw new MappingException("fail update select query");
        }
    }

    /**
     * Needs no identifier and ends with " where ", so the caller must append the condition.
     */
    public String getUpdateQuery(Object object, String keyName) throws MappingException {
        if (!isRecordBean()) {
            throw new MappingException("Cannot create update query in non record bean");
        }
        try {
            StringBuffer query = new StringBuffer(100);
            query.append("update ");
            query.append("\"");
            query.append(table);
            query.append("\"");
            query.append(" set ");

            Iterator iter = getPropertyIterator();
            while (iter.hasNext()) {
                Property prop = (Property) iter.next();
                query.append("\"");
                query.append(prop.getName());
                query.append("\"=");
                query.append(Wrapper.put(prop.getGetter(mappedClass).get(object)));
                if (iter.hasNext()) {
                    query.append(",");
                }
            }
            query.append(" where ");
            return query.toString();

        } catch (ReflectException e) {
            throw new MappingException("fail update select query");
        }
    }

    /**
     * Example: delete from "person" where "id"= followed by Wrapper.put of the bean's id.
     */
    public String getDeleteQuery(Object object) throws MappingException {
        if (!isRecordBean()) {
            throw new MappingException("Cannot create delete query in non record bean");
        }
        if (!hasIdentifierProperty()) {
            throw new MappingException("Cannot create delete query without identifier property");
        }
        try {
            final Object idValue = identifierProperty.getGetter(mappedClass).get(object);
            StringBuffer query = new StringBuffer(100);
            query.append("delete from ");
            query.append("\"");
            query.append(table);
            query.append("\"");
            query.append(" where ");
            query.append("\"");
            query.append(identifierProperty.getName());
            query.append("\"");
            query.append("=");
            query.append(Wrapper.put(idValue));

            return query.toString();
        } catch (ReflectException e) {
            throw new MappingException("fail update select query");
        }
    }

    /**
     * Produces only delete from "<table>" where, and catches every Exception, not just
     * ReflectException.
     */
    public String getDeleteQuery(Object object, String keyName) throws MappingException {
        if (!isRecordBean()) {
            throw new MappingException("Cannot create delete query in non record bean");
        }
        try {
            StringBuffer query = new StringBuffer(100);
            query.append("delete from ");
            query.append("\"");
            query.append(table);
            query.append("\"");
            query.append(" where ");
            return query.toString();

        } catch (Exception e) {
            throw new MappingException("fail create delete query");
        }
    }

    /**
     * vraci dotaz na autoinkrementovany klic
     */

    public String getAutoIdQuery() {
        // For table person gives select last_auto_value("person"); a null table is appended as the
        // text null.
        return new StringBuffer("select last_auto_value(\"").append(table).append("\")").toString();
    }

    /**
     * Zdali je identifikator automaticky inkrementovan
     *
     * @return zda je identifikator automaticky inkrementovan
     */
    public boolean isAutoinc() {
        // Throws NullPointerException without an identifier. It is also true when the generator
        // name is null.
        return identifierProperty.isAuto();
    }

    public void setMappedClass(Class persistentClass) {
        this.mappedClass = persistentClass;
    }

    /**
     * vraci property podle nazvu
     *
     * @param propertyName Name of property to return
     * @return Property of persistent class
     * @throws MappingException jestli expression name nevede na validni property
     */
    public Property getProperty(String propertyName) throws MappingException {
        // The identifier is checked first, then base properties only. A name held in one_to_one
        // still throws MappingException.
        if (identifierProperty != null && identifierProperty.getName().equals(propertyName)) {
            return identifierProperty;
        }
        Property prop;
        if ((prop = (Property) properties.get(propertyName)) != null) {
            return prop;
        }

        throw new MappingException("property not found: " +
                propertyName);
    }

    public String toString() {
        // getClass() here is Object.getClass(), giving for example "class
        // cz.drabevex.sql.mapping.PersistentClass for class a.Person".
        return getClass() + " for " + getMappedClass();
    }
}
