/*
 * Template method that returns the URL of the nearest enclosing resource that takes part in the
 * navigation path, for use as a back link. It returns an empty string when no such resource
 * exists.
 */
package cz.talretro.net.server.freemarker;

import cz.talretro.net.server.action.NaviPathControllable;
import cz.talretro.net.server.action.OwnUrlable;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.util.List;

import javax.ws.rs.core.UriInfo;

public class GoBackUrlMethod implements TemplateMethodModel {
    private final UriInfo uriInfo;

    public GoBackUrlMethod(UriInfo uriInfo) {
        this.uriInfo = uriInfo;
    }

    @Override
    public Object exec(final List arguments) throws TemplateModelException {
        Object o;
        boolean add;
        // Starts at index 1 to skip the current resource, since matched lists put the most recent
        // match first; each higher index is one level closer to the root.
        for (int i = 1; i < this.uriInfo.getMatchedURIs().size(); i++) {
            String url = this.uriInfo.getMatchedURIs().get(i);
            o = null;
            if (i < this.uriInfo.getMatchedResources().size()) {
                o = this.uriInfo.getMatchedResources().get(i);
                add = true;
                // An OwnUrlable supplies its own URI, and a NaviPathControllable that declines the
                // navi path is skipped so the search moves one level further up.
                if (o instanceof OwnUrlable) {
                    url = ((OwnUrlable) o).getOwnURI(this.uriInfo).toString();
                }
                if (o instanceof NaviPathControllable) {
                    add = ((NaviPathControllable) o).shouldAddToNaviPath();
                }
                if (add) {
                    return url;
                }
            }
        }
        return "";
    }
}
