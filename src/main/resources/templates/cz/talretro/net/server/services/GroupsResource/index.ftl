<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${it.name?remove_beginning("!!!")?html}</title>
</head>
<body>
${naviPath()}
<h1>${it.name?remove_beginning("!!!")?html}</h1>
<table>
<tr><th>Skupina</th><th>Výchozí</th><th>Licence</th><th>Varianta</th><th>Uživatelé</th><th>Firmy</th><th>Připojeno (zápis / čtení)</th></tr>
<#list it.list as g>
<tr><td><a href="/g/${g.id?url}">${(g.name!"")?html}</a></td><td>${g.default?string("ano", "ne")}</td><td>${(g.licenseName!"")?html}</td><td>${(g.licenseVariant!"")?html}</td><td>${(g.maxLicenseNamedUsers?c)!""}</td><td>${(g.maxLicenseCompanies?c)!""}</td><td>${g.currentLicenseWriters?c} / ${g.currentLicenseReaders?c}</td></tr>
<#else>
<tr><td colspan="7">Žádná skupina</td></tr>
</#list>
</table>
<h2>Nová skupina</h2>
<#-- The server reads the new group from the query string, so the form sends its filled fields there. -->
<form method="post" action="/g" onsubmit="this.action = '/g?' + new URLSearchParams(Array.from(new FormData(this)).filter(function (p) { return p[1] !== ''; }));">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>Název<br><input type="text" name="nazev" required></label></p>
<p><label>Varianta licence<br><input type="text" name="variant"></label></p>
<p><label>E-mail<br><input type="email" name="email"></label></p>
<p><label>IČO<br><input type="text" name="ico"></label></p>
<p><label>Počet uživatelů<br><input type="number" name="users" min="0"></label></p>
<p><button type="submit">Vytvořit</button></p>
</form>
<p><a href="/g/companies-migration">Stáhnout tabulku pro přesun firem mezi skupinami</a> | <a href="/admin">Administrace</a></p>
</body>
</html>
