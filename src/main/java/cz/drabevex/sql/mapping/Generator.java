package cz.drabevex.sql.mapping;

import java.util.Properties;

/**
 * Class slouzi ke generovani klicu persistentre tridy.
 */
public interface Generator {

	/**
	 * Vytvoreni klice
	 *
	 * @param parameters parametry, ktere mohou byt definovany v konfiguracnim souboru persistentni tridy.
	 * @return objekt, ktery predstavuje vygenerovany klic
	 */
	public abstract Object generate(Properties parameters);

}
