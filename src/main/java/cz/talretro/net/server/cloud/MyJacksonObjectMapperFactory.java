package cz.talretro.net.server.cloud;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.talretro.api.HostAndPort;

import org.ektorp.impl.StdObjectMapperFactory;

/**
 * Object mappers of the CouchDB documents: ektorp's defaults, plus HostAndPort read from its
 * "host" and "port" fields, null fields left out and unknown fields ignored, so documents written
 * by newer servers still load.
 */
public class MyJacksonObjectMapperFactory extends StdObjectMapperFactory {

	@Override
	protected void applyDefaultConfiguration(ObjectMapper om) {
		super.applyDefaultConfiguration(om);
		om.addMixIn(HostAndPort.class, HostAndPortMixin.class);
		om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		om.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	}
}
