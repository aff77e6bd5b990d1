package cz.talretro.api;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of a list call: filter, full-text query, quick filter, order.
 */
public class ListParameters implements Parameters {

	private static final long serialVersionUID = 1L;

	/**
	 * How much of each record is returned.
	 */
	public enum Info {
		/** the main properties */
		summary,
		/** all properties */
		full,
		/** the properties named by a custom detail */
		custom,
		/** all properties including inactive records */
		all
	}

	/**
	 * Output flavour: for the web/XML API, or for the ruby client (also served on alias paths).
	 */
	public enum InfoMode {
		xml_web,
		ruby
	}

	/**
	 * What is added to each record.
	 */
	public enum AddonInfo {
		/** all relations */
		all,
		/** items of documents */
		items,
		/** stock cards */
		storeNumber,
		/** external ids */
		externalIds,
		/** external ids in place of the internal id */
		externalIdsOnly,
		/** code in place of the id */
		codeAsId
	}

	public static class Order implements Serializable {

		private static final long serialVersionUID = 1L;

		public enum OrderType {
			ascending,
			descending
		}

		private final String property;
		private final OrderType type;

		public Order(String property, OrderType type) {
			this.property = property;
			this.type = type == null ? OrderType.ascending : type;
		}

		public String getProperty() {
			return property;
		}

		public OrderType getType() {
			return type;
		}

		@Override
		public String toString() {
			return property + (type == OrderType.ascending ? "@A" : "@D");
		}
	}

	private String namedFilter;
	private String filterRules;
	private String fullTextQuery;
	private Map<String, String> quickFilter = new LinkedHashMap<String, String>();
	private Order[] order = new Order[0];
	private boolean noOrder;
	private Boolean filtrovatPlatnost;
	private transient InputStream preselectedIdsXml;

	public String getNamedFilter() {
		return namedFilter;
	}

	public void setNamedFilter(String namedFilter) {
		this.namedFilter = namedFilter;
	}

	/**
	 * @return filter expression (the text inside "(...)" of the URL), null for none
	 */
	public String getFilterRules() {
		return filterRules;
	}

	public void setFilterRules(String filterRules) {
		this.filterRules = filterRules;
	}

	public String getFullTextQuery() {
		return fullTextQuery;
	}

	public void setFullTextQuery(String fullTextQuery) {
		this.fullTextQuery = fullTextQuery;
	}

	/**
	 * @return property -&gt; value filter; mutable
	 */
	public Map<String, String> getQuickFilter() {
		return quickFilter;
	}

	public void setQuickFilter(Map<String, String> quickFilter) {
		this.quickFilter = quickFilter == null ? new LinkedHashMap<String, String>() : quickFilter;
	}

	public Order[] getOrder() {
		return order;
	}

	public void setOrder(Order[] order) {
		this.order = order == null ? new Order[0] : order;
	}

	/**
	 * @return true when the records are returned unsorted
	 */
	public boolean isNoOrder() {
		return noOrder;
	}

	public void setNoOrder(boolean noOrder) {
		this.noOrder = noOrder;
	}

	/**
	 * @return whether only records valid today are listed; null for the evidence default
	 */
	public Boolean getFiltrovatPlatnost() {
		return filtrovatPlatnost;
	}

	public void setFiltrovatPlatnost(Boolean filtrovatPlatnost) {
		this.filtrovatPlatnost = filtrovatPlatnost;
	}

	/**
	 * @return XML with the ids of the records to list, null for a normal list
	 */
	public InputStream getPreselectedIdsXml() {
		return preselectedIdsXml;
	}

	public void setPreselectedIdsXml(InputStream preselectedIdsXml) {
		this.preselectedIdsXml = preselectedIdsXml;
	}

	@Override
	public String toString() {
		return "ListParameters[namedFilter=" + namedFilter + ", filterRules=" + filterRules + ", fullTextQuery=" + fullTextQuery
				+ ", quickFilter=" + quickFilter + ", order=" + Arrays.toString(order) + ", noOrder=" + noOrder
				+ ", filtrovatPlatnost=" + filtrovatPlatnost + "]";
	}
}
