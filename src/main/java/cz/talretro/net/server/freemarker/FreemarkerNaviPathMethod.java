/*
 * Renders a navigation path straight into the current template output. getPathItems turns the
 * request's matched JAX-RS resources into PathItem entries, and exec passes them together with the
 * translation method to an included template. exec writes to the environment's writer and then
 * returns an empty string, so the call itself inserts nothing more.
 */
package cz.talretro.net.server.freemarker;

import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.action.NaviPathControllable;
import cz.talretro.net.server.action.OwnUrlable;

import freemarker.core.Environment;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriInfo;

public class FreemarkerNaviPathMethod implements TemplateMethodModel {
    private final UriInfo uriInfo;
    private final LangMethod langMethod;

    public FreemarkerNaviPathMethod(LangMethod langMethod, UriInfo uriInfo) {
        this.uriInfo = uriInfo;

        this.langMethod = langMethod;
    }

    @Override
    public Object exec(final List arguments) throws TemplateModelException {
        final Environment env = Environment.getCurrentEnvironment();
        // This template is the default; a first argument names another one instead.
        String template = "/i-navipath.ftl";
        if (!arguments.isEmpty()) {
            template = arguments.get(0).toString();
        }
        try {
            // A fresh model holds only paths and lang, so the included template sees just these
            // two variables while it writes to the caller's output.
            final Map<String, Object> params = new HashMap<String, Object>();
            params.put("paths", getPathItems());
            params.put("lang", this.langMethod);
            final Template t = env.getTemplateForInclusion(template, "utf-8", true);
            t.process(params, env.getOut());
            return "";
        } catch (final IOException e) {
            throw new TemplateModelException(e);
        } catch (final TemplateException e) {
            throw new TemplateModelException(e);
        }
    }

    private List<PathItem> getPathItems() {
        final List<PathItem> pi = new ArrayList<>();
        // Identity map used as a set: the same resource instance can match several URIs, and only
        // its first appearance in this walk is kept.
        final IdentityHashMap alreadyUsedResources = new IdentityHashMap();
        // JAX-RS lists matched URIs and resources with the most recent match first, so walking
        // from the last index to 0 builds the path from the root toward the current page.
        for (int i = this.uriInfo.getMatchedURIs().size() - 1; i >= 0; i--) {
            // Only indices that also have a matched resource are used; URIs beyond the resource
            // list are skipped.
            if (i < this.uriInfo.getMatchedResources().size()) {
                final Object o = this.uriInfo.getMatchedResources().get(i);
                if (alreadyUsedResources.containsKey(o)) {
                    continue;
                }
                // A resource can opt out through shouldAddToNaviPath.
                if (o instanceof NaviPathControllable && !((NaviPathControllable) o).shouldAddToNaviPath()) {
                    continue;
                }
                if (i == 0 && !(o instanceof NaviPathControllable)) {
                    // Cannot add the top-most object because it is not NaviPathControllable.
                    // From top-most, we only take those which explicitly ask for naviPath.
                    continue;
                }
                String name;
                String shortName;
                // A Documentable supplies both labels; any other resource uses its toString for
                // both.
                if (o instanceof Documentable) {
                    final Documentable doc = (Documentable) o;
                    name = doc.getName();
                    shortName = doc.getShortName();
                } else {
                    name = o.toString();
                    shortName = name;
                }
                String url = this.uriInfo.getMatchedURIs().get(i);
                // An OwnUrlable replaces the matched URI with its own URI.
                if (o instanceof OwnUrlable) {
                    url = ((OwnUrlable) o).getOwnURI(this.uriInfo).toString();
                }
                pi.add(new PathItem(name, shortName, url));
                alreadyUsedResources.put(o, null);
            }
        }
        return pi;
    }

    /**
     * Immutable entry that the navi-path template reads through its getters.
     */
    public static final class PathItem {
        private final String name;
        private final String shortName;
        private final String url;

        public String getName() {
            return this.name;
        }

        public String getShortName() {
            return this.shortName;
        }

        public String getUrl() {
            return this.url;
        }

        public PathItem(final String name, final String shortName, final String url) {
            this.name = name;
            this.url = url;
            this.shortName = shortName;
        }
    }

}
