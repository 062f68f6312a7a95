/*
 * Wraps a one-argument setter Method and calls it with the given value. Any failure, such as a
 * value of the wrong type or an exception thrown by the setter, is rethrown as a ReflectException
 * naming the method.
 */
package cz.drabevex.util.reflect;

import java.lang.reflect.Method;

/**
 * Nastavuje hodnotu atributu pres jeho set metodu.
 */
public final class Setter {

    private final Method method;

    public Setter(Method method) {
        this.method = method;
    }

    public void set(Object target, Object value) throws ReflectException {
        try {
            method.invoke(target, value);
        } catch (Exception e) {
            throw new ReflectException("cannot invoke setter: " + method, e);
        }
    }
}
