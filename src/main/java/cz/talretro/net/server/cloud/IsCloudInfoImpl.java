/*
 * Reports cloud mode exactly when a main CloudConfig component exists in the container.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.api.CloudConfig;
import cz.talretro.system.IsCloudInfo;
import cz.talretro.util.FlexiContainer;

public class IsCloudInfoImpl implements IsCloudInfo {

	@Override
	public boolean isCloud() {
		return FlexiContainer.existsMainComponent(CloudConfig.class);
	}

}
