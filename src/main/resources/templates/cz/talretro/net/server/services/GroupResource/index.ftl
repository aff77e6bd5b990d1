<#assign g = it.group>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${(g.name!"")?html}</title>
</head>
<body>
${naviPath()}
<h1>${(g.name!"")?html}</h1>
<table>
<tr><th>Výchozí skupina</th><td>${g.default?string("ano", "ne")}</td></tr>
<tr><th>Licence</th><td>${(g.licenseName!"")?html} ${(g.licenseId!"")?html}</td></tr>
<tr><th>Varianta</th><td>${(g.licenseVariant!"")?html}</td></tr>
<tr><th>Pojmenovaní uživatelé</th><td>${(g.maxLicenseNamedUsers?c)!""}</td></tr>
<tr><th>Uživatelé REST API</th><td>${(g.apiUsers?c)!""}</td></tr>
<tr><th>Zapisovatelé</th><td>${(g.maxLicenseWriters?c)!""} (připojeno ${g.currentLicenseWriters?c})</td></tr>
<tr><th>Čtenáři</th><td>${(g.maxLicenseViewers?c)!""} (připojeno ${g.currentLicenseReaders?c})</td></tr>
<tr><th>Firmy</th><td>${(g.maxLicenseCompanies?c)!""}</td></tr>
</table>
<p><a href="/g/${g.id?url}/license">Licence skupiny</a></p>
<h2>Úprava</h2>
<#-- The server reads the changes from the query string, so the form sends its filled fields there. -->
<form method="post" action="/g/${g.id?url}" onsubmit="this.action = '/g/${g.id?url?js_string}?' + new URLSearchParams(Array.from(new FormData(this)).filter(function (p) { return p[1] !== ''; }));">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>Název<br><input type="text" name="nazev" value="${(g.name!"")?html}"></label></p>
<p><label>Varianta licence<br><input type="text" name="variant"></label></p>
<p><label>E-mail<br><input type="email" name="email"></label></p>
<p><label>IČO<br><input type="text" name="ico"></label></p>
<p><button type="submit">Uložit</button></p>
</form>
<p><a href="/g">Skupiny</a></p>
</body>
</html>
