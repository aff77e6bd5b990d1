package cz.talretro.api;

import cz.talretro.vo.Dictionary;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.MapIterator;
import org.apache.commons.collections.bidimap.DualHashBidiMap;

/**
 * Names of the parameters of evidence actions.
 */
public final class ActionsConstants {

	/** export also the settings of the records */
	public static final String PARAM_EXPORT_SETTINGS = "export-settings";

	/** Czech -&gt; English names of the action parameters (API version 3) */
	public static final Dictionary ACTIONS_DICTIONARY = createActionsDictionary();

	private ActionsConstants() {
	}

	private static Dictionary createActionsDictionary() {
		final BidiMap words = new DualHashBidiMap();
		words.put("skupina-stitku", "label-group");
		words.put("stitky-as-ids", "labels-as-ids");
		words.put(PARAM_EXPORT_SETTINGS, "export-settings");
		return new Dictionary() {
			@Override
			public MapIterator mapIterator() {
				return words.mapIterator();
			}

			@Override
			public String translateToEn(String cz) {
				String en = (String) words.get(cz);
				return en != null ? en : cz;
			}
		};
	}
}
