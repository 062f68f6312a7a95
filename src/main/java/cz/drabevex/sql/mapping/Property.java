/*
 * Describes how one bean attribute maps to a column: its name, column, Java type name, SQL type
 * and length. It also finds the bean's accessor methods by reflection. Getter lookup tries the get
 * prefix first and falls back to is, so boolean accessors such as isActive are found. Setter
 * lookup takes the one-argument set method. setTypeByReflection fills the Java type from the
 * getter's return type only when no type was given, so an explicit type wins and a missing getter
 * becomes a MappingException.
 */
package cz.drabevex.sql.mapping;

import cz.drabevex.util.reflect.Getter;
import cz.drabevex.util.reflect.ReflectException;
import cz.drabevex.util.reflect.Setter;

import java.lang.reflect.Method;

/**
 * Popisuje atribut persistentni tridy a jeho sloupec.
 */
public class Property {

    private String name;
    private String column;
    private String type;
    private String sqlType;
    private int length;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    /**
     * @return nazev java typu, napr. "int" nebo "java.lang.String"
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSqlType() {
        return sqlType;
    }

    public void setSqlType(String sqlType) {
        this.sqlType = sqlType;
    }

    public void setLength(int length) {
        this.length = length;
    }

    /**
     * Pokud typ nebyl v mapovani uveden, nastavi ho podle navratoveho typu get/is metody.
     *
     * @throws MappingException pokud trida takovou metodu nema
     */
    public void setTypeByReflection(Class clazz, String propertyName) throws MappingException {
        if (type == null) {
            try {
                // Class.getName yields "int" for primitives and fully qualified names such as
                // "java.lang.String" for classes, which is the form getType documents.
                type = getterMethod(clazz, propertyName).getReturnType().getName();
            } catch (ReflectException e) {
                throw new MappingException("cannot find type of property: " + propertyName, e);
            }
        }
    }

    public Getter getGetter(Class clazz) throws ReflectException {
        // Uses this property's own name field, so setName must have been called before getGetter
        // or getSetter.
        return new Getter(getterMethod(clazz, name));
    }

    public Setter getSetter(Class clazz) throws ReflectException {
        return new Setter(findMethod(clazz, "set", name, 1));
    }

    private static Method getterMethod(Class clazz, String propertyName) throws ReflectException {
        try {
            return findMethod(clazz, "get", propertyName, 0);
        } catch (ReflectException e) {
            // Reached only when there is no public no-argument getX; if isX is missing too, that
            // second ReflectException propagates to the caller.
            return findMethod(clazz, "is", propertyName, 0);
        }
    }

    /**
     * Najde verejnou metodu prefix + jmeno atributu s velkym prvnim pismenem.
     */
    private static Method findMethod(Class clazz, String prefix, String propertyName, int parameters)
            throws ReflectException {
        // Only the first character is upper-cased: "active" becomes getActive or isActive, and
        // "label" becomes setLabel.
        String methodName = prefix + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
        // getMethods returns public methods, including inherited ones, so accessors declared in a
        // superclass are found.
        Method[] methods = clazz.getMethods();
        for (int i = 0; i < methods.length; i++) {
            // Matches on name and parameter count only, not on parameter types; if there are
            // several matches, the first in getMethods order is taken.
            if (methods[i].getName().equals(methodName) && methods[i].getParameterTypes().length == parameters) {
                return methods[i];
            }
        }
        throw new ReflectException("no method " + methodName + " in " + clazz.getName());
    }
}
