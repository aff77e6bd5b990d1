<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Umístění firmy ${it.companyPools.companyId?html}</title>
</head>
<body>
<h1>Umístění firmy ${it.companyPools.companyId?html}</h1>
<#assign c = it.companyPools>
<table>
<tr><th>Databázové servery</th><td>${(c.dbServerPool!"")?html}</td></tr>
<tr><th>Aplikační servery</th><td>${(c.appServerPool!"")?html}</td></tr>
</table>
<h2>Úprava</h2>
<form method="post" action="/company-pools/${c.companyId?url}" data-path="/company-pools/${c.companyId?url}" onsubmit="this.action = this.getAttribute('data-path') + '?' + new URLSearchParams(Array.from(new FormData(this)).filter(function (p) { return p[1] !== ''; }));">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>Databázové servery<br><input type="text" name="dbServerPool" value="${(c.dbServerPool!"")?html}"></label></p>
<p><label>Aplikační servery<br><input type="text" name="appServerPool" value="${(c.appServerPool!"")?html}"></label></p>
<p><button type="submit">Uložit</button></p>
</form>
<p><a href="/company-pools">Umístění firem</a></p>
</body>
</html>
