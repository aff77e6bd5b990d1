package cz.talretro.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Optional file of the installation listing backup items (TOC fragments such as
 * "FUNCTION public foo") that a restore leaves out. One item a line; blank lines and lines
 * starting with '#' are ignored.
 */
public final class RestoreSkipList {

	public static final String FILE_NAME = "pg_restore_skip_list.txt";

	private RestoreSkipList() {
	}

	public static File getFile() {
		return new File(DirectoryDetection.getInstallDir(), FILE_NAME);
	}

	/**
	 * The items of the file; an empty list when the file does not exist.
	 */
	public static List<String> readItems(File file) throws IOException {
		if (!file.exists()) {
			return Collections.emptyList();
		}
		final List<String> items = new ArrayList<String>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			final String item = line.trim();
			if (!item.isEmpty() && !item.startsWith("#")) {
				items.add(item);
			}
		}
		return items;
	}
}
