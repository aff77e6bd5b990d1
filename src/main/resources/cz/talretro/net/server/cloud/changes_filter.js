function(doc, req) {
	var at = doc._id.indexOf("@");
	if (at < 0) {
		return false;
	}
	var type = doc._id.substring(at + 1).split("#")[0];
	return ["instance", "dbServerPool", "appServerPool", "group", "setting", "company", "companyPools", "user", "certificate", "firewall"].indexOf(type) >= 0;
}
