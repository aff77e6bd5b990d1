package cz.talretro.api.objectstore;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of a custom-button URL request: the selected records and the URL of the caller, stored in
 * the object store for the target of the button.
 */
@XmlRootElement(name = "urlGenerationRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class UrlGenerationRequest {

	@XmlElement(name = "customButtonData")
	private CustomButtonData customButtonData;

	public CustomButtonData getCustomButtonData() {
		return customButtonData;
	}

	public void setCustomButtonData(CustomButtonData customButtonData) {
		this.customButtonData = customButtonData;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class CustomButtonData {
		@XmlElement(name = "objectIds")
		private List<Integer> objectIds = new ArrayList<Integer>();
		@XmlElement(name = "url")
		private String url;

		public List<Integer> getObjectIds() {
			return objectIds;
		}

		public void setObjectIds(List<Integer> objectIds) {
			this.objectIds = objectIds;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}
}
