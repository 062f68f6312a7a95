package cz.drabevex.sql.mapping;

/**
 * Chyba pri mapovani persistentni tridy na tabulku.
 */
public class MappingException extends Exception {

    public MappingException(String message) {
        super(message);
    }

    public MappingException(String message, Throwable cause) {
        super(message, cause);
    }
}
