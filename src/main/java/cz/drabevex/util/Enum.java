package cz.drabevex.util;

/**
 * Predek typove bezpecnych vyctu; hodnota se vypisuje svym jmenem.
 */
public abstract class Enum {

    private final String name;

    protected Enum(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
