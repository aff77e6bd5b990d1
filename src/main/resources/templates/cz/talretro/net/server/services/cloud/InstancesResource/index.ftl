<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Instance</title>
</head>
<body>
<h1>Instance</h1>
<table>
<tr><th>Instance</th><th>Adresy</th><th>Porty</th><th>Databázové servery</th><th>Aplikační servery</th><th>Nadřazená instance</th><th>Blokována</th></tr>
<#list it.list as i>
<tr><td><a href="/i/${i.id?url}">${i.id?html}</a></td><td><#list (i.hosts)![] as x>${x?html}<#sep>, </#list></td><td><#list (i.ports)![] as x>${x?html}<#sep>, </#list></td><td>${(i.dbServerPool!"")?html}</td><td>${(i.appServerPool!"")?html}</td><td>${(i.parentInstace!"")?html}</td><td>${(i.isBlocked()?string("ano", "ne"))!""}</td></tr>
</#list>
</table>
<h2>Nová instance</h2>
<#-- The server reads the instance from the query string; the request body would be taken as its default licence, so none is sent. -->
<form id="nova-instance">
<p><label>Identifikátor<br><input type="text" name="id" required></label></p>
<p><label>Adresa<br><input type="text" name="host"></label></p>
<p><label>Port<br><input type="text" name="port"></label></p>
<p><label>Databázové servery<br><input type="text" name="dbServerPool"></label></p>
<p><label>Aplikační servery<br><input type="text" name="appServerPool"></label></p>
<p><label>Nadřazená instance<br><input type="text" name="parentInstance"></label></p>
<p><button type="submit">Vytvořit</button></p>
</form>
<p id="vysledek"></p>
<script>
document.getElementById("nova-instance").addEventListener("submit", function (e) {
	e.preventDefault();
	var q = new URLSearchParams(Array.from(new FormData(this)).filter(function (p) { return p[1] !== ''; }));
	q.append("token", "${csrfToken?js_string}");
	fetch("/i?" + q, { method: "POST" }).then(function (r) {
		if (r.ok) {
			window.location.reload();
		} else {
			return r.text().then(function (t) { document.getElementById("vysledek").textContent = t; });
		}
	});
});
</script>
</body>
</html>
