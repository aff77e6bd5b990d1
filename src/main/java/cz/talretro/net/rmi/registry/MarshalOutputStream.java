/*
 * Serializes objects while replacing each Remote instance with a RemoteStubWrapper that holds the
 * facade name and a class name. That class name is the object's canonical name unless a PublishAs
 * annotation names another interface.
 */
package cz.talretro.net.rmi.registry;

import cz.talretro.net.rmi.internal.RemoteStubWrapper;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.rmi.Remote;

public class MarshalOutputStream extends ObjectOutputStream
{
	private final String facadeName;

	public MarshalOutputStream(String facadeName, OutputStream out) throws IOException
	{
		super(out);
		// Without this call, replaceObject is never invoked.
		this.enableReplaceObject(true);
		this.facadeName = facadeName;
	}

	@Override
	protected Object replaceObject(Object obj) throws IOException
	{
		try
		{
			if (obj instanceof Remote == false)
			{
				return obj;
			}
			else
			{
				return createStub(facadeName, (Remote) obj);
			}
		}
		catch (Exception e)
		{
			throw new IOException(e.getClass().getName() + ": " + e.getMessage());
		}
	}

	private RemoteStubWrapper createStub(String facadeName, Remote object) throws IOException
	{
		String stubClassName = object.getClass().getCanonicalName();
		PublishAs as = object.getClass().getAnnotation(PublishAs.class);
		if (as != null)
		{
			stubClassName = as.as().getCanonicalName();
		}
		return new RemoteStubWrapper(facadeName, stubClassName);
	}
}
