/*
 * Loads a class by its binary name with Class.forName, which also initializes it.
 */
package cz.drabevex.util;

/**
 * Pomocne metody pro reflexi.
 */
public final class ReflectHelper {

    private ReflectHelper() {
    }

    public static Class classForName(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }
}
