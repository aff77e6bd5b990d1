package cz.talretro.api;


/**
 * Names of an evidence for the API: name, title and the key of its translation.
 */
public class TranslationData {

	private final String name;
	private final String title;
	private final String translationKey;

	public TranslationData(String name, String title, String translationKey) {
		this.name = name;
		this.title = title;
		this.translationKey = translationKey;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getTranslationKey() {
		return translationKey;
	}
}
