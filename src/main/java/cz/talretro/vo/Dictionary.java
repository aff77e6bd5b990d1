package cz.talretro.vo;

import org.apache.commons.collections.MapIterator;

/**
 * Translation of an evidence's Czech names (properties, parameters) to English.
 */
public interface Dictionary {

	/** Iterates the Czech names (keys) with their English names (values). */
	MapIterator mapIterator();

	/** The English name of the given Czech name. */
	String translateToEn(String cz);
}
