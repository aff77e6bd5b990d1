/*
 * Holds list-query options that JAXB reads from a query element. The FIELD access type maps each
 * private field directly to the element named in its annotation, and the getters only expose the
 * values. Strings and Boolean wrappers stay null when their element is missing, so callers can
 * tell "not given" from false. The three list fields collect repeated elements in document order.
 * nonNullsToString renders just the given values for logging.
 */
package cz.talretro.net.server.action;

import java.util.List;
import java.util.StringJoiner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Parameters of a list query sent in the request body (POST/PUT .../query) instead of the URL.
 * Elements have the names of the URL parameters; repeated elements (order, sort, dir) keep their
 * order. An absent element is null and leaves the default in place.
 */
@XmlRootElement(name = "query")
@XmlAccessorType(XmlAccessType.FIELD)
public class QueryInfo {

	/**
	 * Kept as text, so JAXB does no number conversion. Parsing, and any failure of it, is left to
	 * whoever reads getStart and getLimit.
	 */
	@XmlElement(name = "start")
	private String start;

	@XmlElement(name = "limit")
	private String limit;

	@XmlElement(name = "s")
	private String s;

	@XmlElement(name = "p")
	private String p;

	@XmlElement(name = "filter")
	private String filter;

	/**
	 * Each order element adds one entry in document order. When none is given, JAXB leaves the
	 * field null rather than empty.
	 */
	@XmlElement(name = "order")
	private List<String> order;

	@XmlElement(name = "sort")
	private List<String> sort;

	/**
	 * The code keeps no rule that sort and dir have the same length. Each list simply holds what
	 * the request sent.
	 */
	@XmlElement(name = "dir")
	private List<String> dir;

	/**
	 * Boolean, not boolean, so an absent element reads as null instead of false, and null keeps
	 * the caller's default.
	 */
	@XmlElement(name = "no-order")
	private Boolean noOrder;

	@XmlElement(name = "filtrovat-platnost")
	private Boolean filtrovatPlatnost;

	@XmlElement(name = "detail")
	private String detail;

	@XmlElement(name = "relations")
	private String relations;

	@XmlElement(name = "only-ext-ids")
	private Boolean onlyExtIds;

	@XmlElement(name = "code-as-id")
	private Boolean codeAsId;

	@XmlElement(name = "mode")
	private String mode;

	@XmlElement(name = "includes")
	private String includes;

	@XmlElement(name = "as-gui")
	private Boolean asGui;

	@XmlElement(name = "access-attribs")
	private Boolean accessAttribs;

	@XmlElement(name = "add-row-count")
	private Boolean addRowCount;

	@XmlElement(name = "no-ext-ids")
	private Boolean noExtIds;

	@XmlElement(name = "use-internal-id")
	private Boolean useInternalId;

	@XmlElement(name = "no-comments")
	private Boolean noComments;

	@XmlElement(name = "source")
	private String source;

	@XmlElement(name = "fields")
	private String fields;

	@XmlElement(name = "group-by")
	private String groupBy;

	@XmlElement(name = "period")
	private String period;

	@XmlElement(name = "expression")
	private String expression;

	@XmlElement(name = "include-balances")
	private Boolean includeBalances;

	public String getStart() {
		return start;
	}

	public String getLimit() {
		return limit;
	}

	public String getS() {
		return s;
	}

	public String getP() {
		return p;
	}

	public String getFilter() {
		return filter;
	}

	/**
	 * Returns the field itself, not a copy, and null when no order element was sent.
	 */
	public List<String> getOrder() {
		return order;
	}

	public List<String> getSort() {
		return sort;
	}

	public List<String> getDir() {
		return dir;
	}

	public Boolean getNoOrder() {
		return noOrder;
	}

	public Boolean getFiltrovatPlatnost() {
		return filtrovatPlatnost;
	}

	public String getDetail() {
		return detail;
	}

	public String getRelations() {
		return relations;
	}

	public Boolean getOnlyExtIds() {
		return onlyExtIds;
	}

	public Boolean getCodeAsId() {
		return codeAsId;
	}

	public String getMode() {
		return mode;
	}

	public String getIncludes() {
		return includes;
	}

	public Boolean getAsGui() {
		return asGui;
	}

	public Boolean getAccessAttribs() {
		return accessAttribs;
	}

	public Boolean getAddRowCount() {
		return addRowCount;
	}

	public Boolean getNoExtIds() {
		return noExtIds;
	}

	public Boolean getUseInternalId() {
		return useInternalId;
	}

	public Boolean getNoComments() {
		return noComments;
	}

	public String getSource() {
		return source;
	}

	public String getFields() {
		return fields;
	}

	public String getGroupBy() {
		return groupBy;
	}

	public String getPeriod() {
		return period;
	}

	public String getExpression() {
		return expression;
	}

	public Boolean getIncludeBalances() {
		return includeBalances;
	}

	/**
	 * The elements that were given, as "name=value" pairs for the log.
	 */
	public String nonNullsToString() {
		// For a query with only limit 20 and one order value "name", this gives {limit=20,
		// order=[name]}. A query with no elements gives {}.
		StringJoiner sj = new StringJoiner(", ", "{", "}");

		// The sequence of append calls fixes the order of pairs in the text. It follows the field
		// order, not the order in the request.
		append(sj, "start", start);

		append(sj, "limit", limit);

		append(sj, "s", s);

		append(sj, "p", p);

		append(sj, "filter", filter);

		// Lists are printed through their own toString, so all repeated values appear in one pair.
		append(sj, "order", order);

		append(sj, "sort", sort);

		append(sj, "dir", dir);

		append(sj, "no-order", noOrder);

		append(sj, "filtrovat-platnost", filtrovatPlatnost);

		append(sj, "detail", detail);

		append(sj, "relations", relations);

		append(sj, "only-ext-ids", onlyExtIds);

		append(sj, "code-as-id", codeAsId);

		append(sj, "mode", mode);

		append(sj, "includes", includes);

		append(sj, "as-gui", asGui);

		append(sj, "access-attribs", accessAttribs);

		append(sj, "add-row-count", addRowCount);

		append(sj, "no-ext-ids", noExtIds);

		append(sj, "use-internal-id", useInternalId);

		append(sj, "no-comments", noComments);

		append(sj, "source", source);

		append(sj, "fields", fields);

		append(sj, "group-by", groupBy);

		append(sj, "period", period);

		append(sj, "expression", expression);

		append(sj, "include-balances", includeBalances);

		return sj.toString();
	}

	/**
	 * Only null is skipped. Boolean.FALSE is still printed, e.g. no-order=false, so an explicit
	 * false stays visible in the log.
	 */
	private static void append(StringJoiner sj, String name, Object value) {
		if (value != null) {
			sj.add(name + "=" + value);
		}
	}
}
