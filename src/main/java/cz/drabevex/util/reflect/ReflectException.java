package cz.drabevex.util.reflect;

/**
 * Chyba pri pristupu k atributu pres reflexi.
 */
public class ReflectException extends Exception {

    public ReflectException(String message) {
        super(message);
    }

    public ReflectException(String message, Throwable cause) {
        super(message, cause);
    }
}
