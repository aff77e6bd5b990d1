/*
 * Turns an HSV colour from a template into a CSS string such as "rgb(255,0,0)". exec clamps hue to
 * 0–360 and saturation and value to 0–1, then derives chroma and offset, and hue2rgb gives each
 * channel at a hue shifted by 0, 2 or 4 sextants.
 */
package cz.talretro.net.server.freemarker;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

public class Hsv2RgbColorMethod implements TemplateMethodModelEx {

    @Override
    public Object exec(@SuppressWarnings("rawtypes") List arguments) throws TemplateModelException {
        float hue = arguments.size() >= 1 ? parseFloat(arguments.get(0), 0, 360) : 0;
        float saturation = arguments.size() >= 2 ? parseFloat(arguments.get(1), 0, 1) : 1;
        float value = arguments.size() >= 3 ? parseFloat(arguments.get(2), 0, 1) : 1;

        float h = hue/60;
        float c = value * saturation;
        float x = c * (1 - Math.abs(h % 2 - 1));
        float m = value - c;
        // Scaling by 256 and capping at 255 maps a full channel of 1.0 to 255, so hue 0 at full
        // saturation and value yields rgb(255,0,0).
        int r = Math.min(255, (int)(256f * hue2rgb(c, x, m, h)));
        int g = Math.min(255, (int)(256f * hue2rgb(c, x, m, h - 2)));
        int b = Math.min(255, (int)(256f * hue2rgb(c, x, m, h - 4)));
        return String.format("rgb(%d,%d,%d)", r, g, b);
    }

    protected float parseFloat(Object var, float min, float max) {
        float f = Float.parseFloat(var.toString());
        return f < min ? min : (f > max ? max : f);
    }

    private float hue2rgb(float c, float x, float m, float h) {
        // A negative shifted hue is wrapped by adding 6. The distance from 3 then selects chroma
        // above 2, x between 1 and 2, and zero otherwise.
        double p = Math.abs(3 - (h < 0 ? 6 + h : h));
        return m + (p > 2d ? c : (p > 1d ? x : 0));
    }

}
