/*
 * Jersey response filter that adjusts charset and cache headers after a resource has produced its
 * response. HTML responses get an explicit UTF-8 charset and must-revalidate. Responses for edit
 * paths are then set to no-cache, which replaces must-revalidate because it runs second.
 */
package cz.talretro.net.server;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;

import cz.talretro.net.server.action.RestActionHelper;

import javax.ws.rs.core.MediaType;

public class HeadersForHtmlFilter implements ContainerResponseFilter {

    @Override
    public ContainerResponse filter(ContainerRequest request, ContainerResponse response) {
        Object contentType = response.getHttpHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.toString().startsWith(MediaType.TEXT_HTML)) {
            response.getHttpHeaders().putSingle("Content-Type", MediaType.TEXT_HTML+"; charset=utf-8");
            response.getHttpHeaders().putSingle("Cache-Control", "must-revalidate");
        }
        if (RestActionHelper.isEditPath(request.getPathSegments())) {
            response.getHttpHeaders().putSingle("Cache-Control", "no-cache");
        }
        return response;
    }
}
