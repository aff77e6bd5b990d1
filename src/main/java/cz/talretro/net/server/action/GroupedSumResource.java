/*
 * Writes grouped sums of an evidence through a DataWriter and fetches them with the grouping
 * options given at construction. getSumace asks the evidence for grouped sums when it supports
 * them. writeSumace puts a single "sum" object into a "sum" array, with one "group" per
 * SumaceGroup. writeGroupContent writes each group's headers and values.
 */
package cz.talretro.net.server.action;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.Evidence;
import cz.talretro.api.ListParameters;
import cz.talretro.api.SumaceEvidence;
import cz.talretro.api.SumaceGroup;
import cz.talretro.api.SumaceGroupedValue;
import cz.talretro.api.SumaceHeader;
import cz.talretro.api.SumaceValue;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.DataWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;

@ImplicitProduces(value = MediaType.TEXT_HTML)
public class GroupedSumResource extends SumResource {

	private final List<String> fields;

	private final List<String> groupBy;

	private final List<String> orderBy;

	private final List<String> period;

	private final String expression;
	private boolean includeBalances;

	/**
	 * Stores the helper in the inherited actionList field; getSumace reads the evidence, request
	 * arguments and list parameters from it.
	 */
	public GroupedSumResource(RestActionHelper actionList, List<String> fields, List<String> groupBy, List<String> orderBy, List<String> period,
			String expression, boolean includeBalances) {
		this.includeBalances = includeBalances;
		this.actionList = actionList;
		this.fields = fields;
		this.groupBy = groupBy;
		this.orderBy = orderBy;
		this.period = period;
		this.expression = expression;
	}

	@Override
	protected void writeGroupContent(DataWriter writer, SumaceGroup sg) throws IOException {
		writer.startArray(null, "header");
		for (SumaceHeader header : sg.getHeaders()) {
			writer.startObject("header");
			writer.value("id", header.getId());
			writer.value("type", header.getType());
			writer.value("title", header.getMsg());

			// A header value is written in one of three ways: as a simple value, as a relation
			// element with code and key, or as an object of named parts.
			if (header.isValueSimpleValue()) {
				writer.value("value", header.getValue());
			} else if (header.isRelation()) {
				addElementWithProps(writer, header.getValId(), header.getValKod(), header.getValNazev(), "value");
			} else {
				writer.startObject("value");
				for (String key : header.getValues().keySet()) {
					String name = key;
					// Keys keep only the text after the last dot, so "a.b.total" is written as
					// "total"; two keys ending in the same segment produce duplicate field names.
					if (name.contains(".")) {
						name = name.substring(name.lastIndexOf(".") + 1);
					}
					writer.value(name, header.getValues().get(key));
				}
				writer.endObject();

			}
			// The from and to bounds are written only when they hold non-blank text.
			if (StringUtils.isNotBlank(header.getValueFrom())) {
				writer.value("valueFrom", header.getValueFrom());
			}
			if (StringUtils.isNotBlank(header.getValueTo())) {
				writer.value("valueTo", header.getValueTo());
			}
			writer.endObject();
		}
		writer.endArray();

		writer.startArray(null, "value");
		for (SumaceValue sv : sg.getValues()) {
			writer.startObject("value");
			writer.value("id", sv.getId());
			writer.value("title", sv.getMsg());
			if (sv.isShowMena()) {
				writer.value("currency", sv.getMena());
			}
			// When the grouped value has values, a nested "value" object is opened and the main
			// figure is written as "difference". The income, outcome and balance fields below then
			// land inside that nested object instead of the outer one. The matching endObject
			// further down closes it.
			if (sv.getGroupedValue().hasValues()) {
				writer.startObject("value");
				writer.value("difference", sv.getGroupedValue().getValue());
			} else {
				writer.value("value", sv.getGroupedValue().getValue());
			}
			SumaceGroupedValue gv = sv.getGroupedValue();

			if (gv.getValueIncome() != null) {
				writer.value("income", gv.getValueIncome());
			}
			if (gv.getValueOutcome() != null) {
				writer.value("outcome", gv.getValueOutcome());
			}
			if (gv.getInitialBalance() != null) {
				writer.value("initialBalance", gv.getInitialBalance());
			}
			if (gv.getFinalBalance() != null) {
				writer.value("finalBalance", gv.getFinalBalance());
			}
			if (sv.getGroupedValue().hasValues()) {
				writer.endObject();
			}
			writer.endObject();
		}
		writer.endArray();

	}

	/**
	 * Writes one element whose value is "code:" plus the code when the code is non-empty, or else
	 * "key:" plus the id. For example, code "A1" gives "code:A1" and a null code with id 7 gives
	 * "key:7".
	 */
	private void addElementWithProps(DataWriter writer, String id, String kod, String nazev, String tagName) throws IOException {
		Map<String, Object> attrs = new HashMap<String, Object>(2);
		String showAs = null;

		// A showAs attribute is produced only for a non-empty code: "A1: Name" when a name exists,
		// or "A1" alone when it does not.
		if (kod != null && !kod.isEmpty()) {
			if (kod != null && !kod.isEmpty() && nazev != null) {
				showAs = kod + ": " + nazev;
			} else if (kod != null && !kod.isEmpty() && nazev == null) {
				showAs = kod;
			} else if (kod != null && !kod.isEmpty() && nazev != null) {
				showAs = nazev;
			}
		}

		if (showAs != null) {
			attrs.put("showAs", showAs);
		}

		String val = null;
		if (kod != null && !kod.isEmpty()) {
			val = "code:" + kod;
		}
		if (val == null) {
			val = "key:" + id;
		}
		writer.valueWithAttribute(tagName, val, attrs);

	}

	@Override
	protected void writeSumace(DataWriter writer, Collection<SumaceGroup> sumGroups) throws IOException {
		writer.startArray(null, "sum");
		writer.startObject("sum");
		for (SumaceGroup sg : sumGroups) {
			writer.startObject("group");
			writeGroupContent(writer, sg);
			writer.endObject();
		}
		writer.endObject();
		writer.endArray();

	}

	@Override
	public Collection<SumaceGroup> getSumace() throws WSBusinessException {
		Evidence e = actionList.getEvidenceResource().getEvidence();
		ListParameters listParameters = actionList.getParameterHolder().getParameter(ListParameters.class);
		if (e instanceof SumaceEvidence) {
			return ((SumaceEvidence) e).getGroupedSumace(actionList.getEvidenceResource().getRequestArgs(), listParameters, fields, groupBy, orderBy,
					period, expression, includeBalances);
		}
		return null;
	}

}
