/*
 * Joins all arguments into one string. Only the characters listed in CHARACTERS are
 * percent-encoded, as two lowercase hex digits, and every other character is copied unchanged, so
 * "a b" gives "a%20b". With no arguments the result is empty.
 */
package cz.talretro.net.server.freemarker;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.util.List;

public class UrlEncodeMethod implements TemplateMethodModel {

    private static final String CHARACTERS = "!()='\" ";
    
    @SuppressWarnings({ "rawtypes" })
    @Override
    public Object exec(List arguments) throws TemplateModelException {
        StringBuilder retVal = new StringBuilder();
        
        for (Object o : arguments) {
            String s = o.toString();

            for (char ch : s.toCharArray()) {
                if (CHARACTERS.indexOf(ch) >= 0) {
                    retVal.append('%');
                    retVal.append(String.format("%1$02x", Integer.valueOf(ch)));
                } else {
                    retVal.append(ch);
                }
            }            
        }
        
        return retVal.toString();
    }

}
