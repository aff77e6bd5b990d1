/*
 * Formats a byte count for display. The first argument is the size and the optional second is the
 * number of decimals, 0 by default. A missing or non-numeric size gives an empty string.
 */
package cz.talretro.net.server.freemarker;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateNumberModel;

import java.util.List;

public class PrintSizePrettyMethod implements TemplateMethodModelEx {
    
    @SuppressWarnings({ "rawtypes" })
    @Override
    public Object exec(List arguments) throws TemplateModelException {
        Long size = null;
        if (arguments.size() > 0) {
            TemplateModel m = (TemplateModel) arguments.get(0);
            if (m instanceof TemplateNumberModel) {
                size = ((TemplateNumberModel) m).getAsNumber().longValue();
            }
        }

        int precision = 0;
        if (arguments.size() > 1) {
            TemplateModel m = (TemplateModel) arguments.get(1);
            if (m instanceof TemplateNumberModel) {
                precision = ((TemplateNumberModel) m).getAsNumber().intValue();
            }
        }

        if (size == null) {
            return "";
        } else if (size < 1024) {
             return String.format("%d B", size);
        }

        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int unit = 0;
        double s = size.doubleValue();
        // Divides by 1024 while the value is above 1024 and stops at TB for larger values. For
        // example, 1536 with precision 1 becomes 1.5 and prints "1.5 KB".
        while (s > 1024 && unit < units.length-1) {
            s /= 1024.0;
            unit++;
        }
        return String.format("%." + precision + "f %s", s, units[unit]);
    }

}
