/*
 * Compares two template values for equality. Both arguments are unwrapped to plain Java objects
 * and compared with Objects.equals, so two nulls are equal, and the result is returned as a
 * FreeMarker boolean.
 */
package cz.talretro.net.server.freemarker;

import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.utility.DeepUnwrap;

import java.util.List;
import java.util.Objects;

public class ObjectsEqualMethod implements TemplateMethodModelEx {
    
    @SuppressWarnings({ "rawtypes" })
    @Override
    public Object exec(List arguments) throws TemplateModelException {
        // Exactly two arguments are required; fewer or more fail the template call.
        if (arguments.size() != 2) {
            throw new TemplateModelException("ObjectsEqualMethod requires 2 arguments");
        }

        Object obj1 = DeepUnwrap.permissiveUnwrap((TemplateModel)arguments.get(0));
        Object obj2 = DeepUnwrap.permissiveUnwrap((TemplateModel)arguments.get(1));
        
        return Objects.equals(obj1, obj2) ? TemplateBooleanModel.TRUE : TemplateBooleanModel.FALSE;
    }

}
