/*
 * Uses every base WebDAV adapter default unchanged: plain collections with no extra properties or
 * headers.
 */
package cz.talretro.net.server.services;

import cz.talretro.net.server.freemarker.LangMethod;
import cz.talretro.vo.WebDavObj;

public class WebDavDefaultAdapter<T extends WebDavObj> extends WebDavAdapterHelper<T>
{

	public WebDavDefaultAdapter(AbstractResource<T> resource, LangMethod langMethod)
	{
		super(resource, langMethod);
	}

}
