<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Licence</title>
</head>
<body>
<h1>Licence</h1>
<#if it.license??>
<#assign l = it.license>
<table>
<tr><th>Název</th><td>${(l.name!"")?html}</td></tr>
<tr><th>Číslo licence</th><td>${(l.id!"")?html}</td></tr>
<tr><th>Zákaznické číslo</th><td>${(l.customerNo!"")?html}</td></tr>
<tr><th>Varianta</th><td>${(l.variant!"")?html}</td></tr>
<tr><th>Způsob licencování</th><td>${(l.licencingMethod!"")?html}</td></tr>
<tr><th>Pojmenovaní uživatelé</th><td>${l.namedUsers?c}</td></tr>
<tr><th>Uživatelé REST API</th><td>${(l.apiUsers?c)!""}</td></tr>
<tr><th>Zapisovatelé / čtenáři</th><td>${l.writers?c} / ${l.viewers?c}</td></tr>
<tr><th>Firmy</th><td>${l.companies?c}</td></tr>
<tr><th>Platnost od</th><td><#if l.validFrom??>${l.validFrom.time?string("d.M.yyyy")}</#if></td></tr>
<tr><th>Platnost do</th><td><#if l.validTo??>${l.validTo.time?string("d.M.yyyy")}</#if></td></tr>
<tr><th>Pronájem do</th><td><#if l.rentTo??>${l.rentTo.time?string("d.M.yyyy")}</#if></td></tr>
<tr><th>Roční podpora do</th><td><#if l.warrantyTo??>${l.warrantyTo.time?string("d.M.yyyy")}</#if></td></tr>
<tr><th>Legislativy</th><td><#list (l.legislations)![] as x>${x?html}<#sep>, </#list></td></tr>
<tr><th>Funkce</th><td><#list (l.features)![] as x>${x?html}<#sep>, </#list></td></tr>
</table>
<#else>
<p>Licence není nahrána.</p>
</#if>
<h2>Nahrát licenci</h2>
<#-- The server reads the licence file as the whole request body. -->
<form id="nahrat-licenci">
<p><input type="file" name="soubor" required> <button type="submit">Nahrát</button></p>
</form>
<p id="vysledek"></p>
<script>
document.getElementById("nahrat-licenci").addEventListener("submit", function (e) {
	e.preventDefault();
	var soubor = this.elements.soubor.files[0];
	fetch(window.location.pathname + "?token=${csrfToken?url}", { method: "POST", body: soubor, headers: { "Content-Type": "application/octet-stream" } })
		.then(function (r) {
			if (r.ok) {
				window.location.reload();
			} else {
				return r.text().then(function (t) { document.getElementById("vysledek").textContent = t; });
			}
		});
});
</script>
<p><a href="/admin">Administrace</a></p>
</body>
</html>
