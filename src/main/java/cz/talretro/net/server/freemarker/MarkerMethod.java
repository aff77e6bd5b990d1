/*
 * Hands templates a new Marker on every call and ignores the arguments. A Marker keeps a count per
 * key, so a template can record which keys it has seen and how often they were edited.
 */
package cz.talretro.net.server.freemarker;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarkerMethod implements TemplateMethodModel {

	public static class Marker {
		public Map<String, Integer> marked = new HashMap<String, Integer>();
		
		public void mark(String toMark) {
			// Resets the count to 0 while still marking the key. After mark("a") and then
			// markEdit("a") twice, getMarkCount("a") is 2, and isMarked("a") is true even right
			// after a new mark.
			marked.put(toMark, 0);
		}
		
		public void markEdit(String toMark) {
			if (marked.containsKey(toMark)) {
				marked.put(toMark, marked.get(toMark) + 1);
			} else {
				marked.put(toMark, 1);
			}
		}
		
		public int getMarkCount(String toMark) {
			if (marked.containsKey(toMark)) {
				return marked.get(toMark);
			}
			return 0;
		}
		
		public boolean isMarked(String toMark) {
			return marked.containsKey(toMark);
		}
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public Object exec(List arguments) throws TemplateModelException {
		return new Marker();
	}

}
