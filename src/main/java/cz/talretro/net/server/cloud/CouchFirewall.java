package cz.talretro.net.server.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import cz.talretro.util.WSStringUtils;

public class CouchFirewall extends ConventionDocument {
	static final String TYPE = "firewall";

	private CouchFirewallRule rules[];

	@JsonProperty("rules")
	public CouchFirewallRule[] getRules() {
		return rules;
	}

	@JsonProperty("rules")
	public void setRules(CouchFirewallRule[] rules) {
		this.rules = rules;
	}

	public static boolean doesNotMatchRule(String rule, String current) {
		return !matchesRule(rule, current);
	}

	/**
	 * A null or "*" rule matches anything. A rule containing "|" matches when any one alternative
	 * matches.
	 */
	public static boolean matchesRule(String rule, String current) {
		if (rule != null && !"*".equals(rule)) {
			if (!rule.contains("|")) {
				// Standartni mechanismus
				return compareStrings(rule, current);
			} else {
				// split takes a regex, so the bar is escaped. In "a||b" the empty alternative
				// matches only an empty value.
				for (String subRule : rule.split("\\|")) {
					if (compareStrings(subRule, current)) {
						// Ok, takze jsme nasli alespon nejake pravidlo, kteremu
						// odpovida
						return true;
					}
				}

				// TODO: refactor doesNotMatchRule - prvni pravidlo vrati implicitne false.
				// projit pres pravidla a zmenit poradnik false a true.
				return false;
			}
		} else {
			// Pravidlu pro hodnotu * vzdy vyhovuje
			return true;
		}
	}

	/**
	 * A leading and/or trailing "*" is a wildcard: "*ab*" means contains, "*ab" means suffix,
	 * "ab*" means prefix, and anything else is exact. A lone "*" inside an alternative list
	 * matches any non-null value.
	 */
	private static boolean compareStrings(String rule, String current) {
		if (current == null) {
			// When there is no current value, only a rule that WSStringUtils treats as empty
			// matches.
			return WSStringUtils.isEmpty(rule);
		} else {
			if (rule.length() > 1 && rule.startsWith("*") && rule.endsWith("*")) {
				return current.contains(rule.substring(1, rule.length() - 1));
			} else if (rule.startsWith("*")) {
				return current.endsWith(rule.substring(1));
			} else if (rule.endsWith("*")) {
				return current.startsWith(rule.substring(0, rule.length() - 1));
			} else {
				return rule.equals(current);
			}
		}
	}
}
