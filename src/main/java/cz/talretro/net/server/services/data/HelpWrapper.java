package cz.talretro.net.server.services.data;

/**
 * Model of the help page template: title and body of one help file.
 */
public class HelpWrapper {

	private final String title;
	private final String content;

	public HelpWrapper(String title, String content) {
		this.title = title;
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

}
