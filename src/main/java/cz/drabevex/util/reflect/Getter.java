/*
 * Wraps a getter Method and calls it on a target with no arguments. Any failure, whether
 * reflective or thrown by the getter itself, is rethrown as a ReflectException that names the
 * method.
 */
package cz.drabevex.util.reflect;

import java.lang.reflect.Method;

/**
 * Cte hodnotu atributu pres jeho get/is metodu.
 */
public final class Getter {

    private final Method method;

    public Getter(Method method) {
        this.method = method;
    }

    public Object get(Object target) throws ReflectException {
        try {
            return method.invoke(target);
        } catch (Exception e) {
            throw new ReflectException("cannot invoke getter: " + method, e);
        }
    }
}
