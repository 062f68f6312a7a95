/*
 * Builds PersistentClass models from a parsed mapping XML document and registers them in the
 * Mappings passed in. bind walks each class element under the root; bindClass loads the named Java
 * class, resolves its table name through the naming strategy, builds the Identifier from the id
 * element, and then adds each property element through propertiesFromXML. Every identifier and
 * property goes through the same steps: set its name, bindColumn, setTypeByReflection against the
 * mapped class, then the bindProperty debug log. The class keeps no state of its own beyond its
 * logger.
 */
package cz.drabevex.sql.mapping;

import cz.drabevex.util.ReflectHelper;

import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
final class Binder {

    private static final Log log = LogFactory.getLog(Binder.class);

    private Binder() {
    }

    /**
     * Order of precedence: an explicit table attribute is passed through namingStrategy.tableName;
     * without it, group="true" (any case, e.g. "TRUE") gives a null table, which later makes
     * PersistentClass.isRecordBean false; otherwise the table comes from classToTableName of the
     * class name. Needs the mapped class already set, because model.getName() reads it.
     */
    private static String getClassTableName(PersistentClass model, Element node,
                                            Mappings mappings) {


        Attribute tableNameNode = node.attribute("table");
        if (tableNameNode == null) {

            Attribute isGroup = node.attribute("group");

            if ((isGroup != null) && (isGroup.getValue().equalsIgnoreCase("true"))) {
                return null;
            } else {

                return mappings.getNamingStrategy().classToTableName(
                        model.getName());
            }
        } else {
            return mappings.getNamingStrategy().tableName(
                    tableNameNode.getValue()
            );
        }
    }

    public static void bindClass(Element node, PersistentClass model, Mappings mappings)
            throws MappingException {

        // The name attribute must be present; getClassName reads its value with no null check.
        final String className = getClassName(node.attribute("name"), mappings);

        try {
            // This must run before getClassTableName, which derives the default table name from
            // the mapped class's name.
            model.setMappedClass(ReflectHelper.classForName(className));
        } catch (ClassNotFoundException e) {
            // Wraps the ClassNotFoundException so callers only see MappingException, with the
            // original as its cause.
            throw new MappingException(
                    "Binding of " + className + " failed",
                    e
            );
        }

        model.setTable(getClassTableName(model, node, mappings));

        log.info(
                "Mapping class: " + model.getName() + " -> " + model.getTable()
        );

        // Each class element needs an id element, because its name attribute is read without a
        // null check.
        Element identifierNode = node.element("id");
        String idName = identifierNode.attributeValue("name");
        Identifier id = new Identifier();
        // The name is set before bindColumn because bindColumn falls back to
        // propertyToColumnName(model.getName()) when no column attribute is given.
        id.setName(idName);
        model.setIdentifier(id);
        bindColumn(identifierNode, id, mappings);
        // Runs after bindColumn and relies on the mapped class being set by the earlier
        // setMappedClass call.
        id.setTypeByReflection(model.getMappedClass(), idName);
        bindProperty(identifierNode, id, mappings);
        bindGenerator(identifierNode, id, mappings);

        propertiesFromXML(node, model, mappings);
    }

    /**
     * Copies the column-level attributes onto the property. type and length are set only when
     * present, so any earlier value survives. sql-type is always assigned, to null when absent. A
     * non-numeric length throws NumberFormatException from Integer.parseInt. Example: a property
     * named price with no column attribute gets propertyToColumnName("price") as its column.
     */
    public static void bindColumn(Element node, Property model, Mappings mappings)
            throws MappingException {

        Attribute typeNode = node.attribute("type");
        if (typeNode != null) {
            model.setType(typeNode.getValue());
        }
        Attribute lengthNode = node.attribute("length");
        if (lengthNode != null) {
            model.setLength(Integer.parseInt(lengthNode.getValue()));
        }

        Attribute columnAttribute = node.attribute("column");
        if (columnAttribute != null) {
            model.setColumn(columnAttribute.getValue());
        } else {
            model.setColumn(mappings.getNamingStrategy().propertyToColumnName(model.getName()));
        }
        Attribute sqlTypeNode = node.attribute("sql-type");
        model.setSqlType(sqlTypeNode == null ? null : sqlTypeNode.getValue());
    }

    /**
     * Only logs. With name price, column price_col and type double, the debug line reads "Mapped
     * property: price -> price_col, type: double"; the column and type parts are left out when
     * null.
     */
    public static void bindProperty(Element node, Property model, Mappings mappings)
            throws MappingException {

        if (log.isDebugEnabled()) {
            String msg = "Mapped property: " + model.getName();
            if (model.getColumn() != null) {
                msg += " -> " + model.getColumn();
            }
            if (model.getType() != null) {
                msg += ", type: " + model.getType();
            }
            log.debug(msg);
        }
    }

    /**
     * The generator attribute replaces the Identifier's default name only when present. A
     * generator child element separately supplies the class and its params. Example: <generator
     * class="a.Gen"><param name="seq">s1</param></generator> gives class a.Gen and properties
     * {seq=s1}; a repeated param name keeps the last text. createGenerator runs only after the
     * properties are stored.
     */
    private static void bindGenerator(Element node, Identifier model, Mappings mappings)
            throws MappingException {
        String generatorName = node.attributeValue("generator");
        if (generatorName != null) {
            model.setGeneratorName(generatorName);
        }
        Element subnode = node.element("generator");
        if (subnode != null) {
            model.setGeneratorClass(subnode.attributeValue("class"));
            Properties params = new Properties();
            Iterator iter = subnode.elementIterator("param");
            while (iter.hasNext()) {
                final Element childNode = (Element) iter.next();
                params.setProperty(childNode.attributeValue("name"), childNode.getText());
            }
            model.setGeneratorProperties(params);
            model.createGenerator();
        }
    }

    /**
     * Each property element becomes a Property added through addNewProperty, which throws
     * MappingException for a name already mapped on this class and files the property by whether
     * its type is a base Java type.
     */
    protected static void propertiesFromXML(Element node, PersistentClass model, Mappings mappings)
            throws MappingException {
        Iterator iter = node.elementIterator("property");
        while (iter.hasNext()) {
            Element subnode = (Element) iter.next();
            String propertyName = subnode.attributeValue("name");
            Property property = new Property();
            property.setName(propertyName);
            bindColumn(subnode, property, mappings);
            property.setTypeByReflection(model.getMappedClass(), propertyName);
            bindProperty(subnode, property, mappings);
            model.addNewProperty(property);
        }
        iter = node.elementIterator("one-to-one");
        while (iter.hasNext()) {
            Element subnode = (Element) iter.next();
            String propertyName = subnode.attributeValue("name");
        }
    }

    protected static void collectionsFromXML(Element node, PersistentClass model, Mappings mappings)
            throws MappingException {
        Iterator iter = node.elementIterator("one-to-many");
        while (iter.hasNext()) {
            Element subnode = (Element) iter.next();
            String propertyName = subnode.attributeValue("name");
        }
        iter = node.elementIterator("many-to-many");
        while (iter.hasNext()) {
            Element subnode = (Element) iter.next();
            String propertyName = subnode.attributeValue("name");
        }
    }

    protected static void mapsFromXML(Element node, PersistentClass model, Mappings mappings)
            throws MappingException {
        Iterator iter = node.elementIterator("map");
        while (iter.hasNext()) {
            Element subnode = (Element) iter.next();
            String propertyName = subnode.attributeValue("name");
        }
    }

    protected static void keysFromXML(Element node, PersistentClass model, Mappings mappings)
            throws MappingException {
        Iterator iter = node.elementIterator("key");
        while (iter.hasNext()) {
            Element subnode = (Element) iter.next();
            String propertyName = subnode.attributeValue("name");
        }
    }


    /**
     * Classes are bound in document order and registered only after bindClass succeeds. An
     * exception stops the loop, but classes bound before it stay registered in mappings.
     */
    public static void bind(Document doc, Mappings mappings)
            throws MappingException {

        Element rootNode = doc.getRootElement();

        Iterator nodes = rootNode.elementIterator("class");
        while (nodes.hasNext()) {
            Element n = (Element) nodes.next();
            PersistentClass pclass = new PersistentClass();
            bindClass(n, pclass, mappings);
            mappings.addClass(pclass);
        }
    }

    /**
     * Returns the attribute value unchanged; mappings is not consulted.
     */
    private static String getClassName(Attribute att, Mappings mappings) {
        return att.getValue();
    }

}
