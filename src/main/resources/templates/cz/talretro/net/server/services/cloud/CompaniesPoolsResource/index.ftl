<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Umístění firem</title>
</head>
<body>
<h1>Umístění firem</h1>
<table>
<tr><th>Firma</th><th>Databázové servery</th><th>Aplikační servery</th></tr>
<#list it.list as c>
<tr><td><a href="/company-pools/${c.companyId?url}">${c.companyId?html}</a></td><td>${(c.dbServerPool!"")?html}</td><td>${(c.appServerPool!"")?html}</td></tr>
</#list>
</table>
<h2>Nové umístění</h2>
<form method="post" action="/company-pools" data-path="/company-pools" onsubmit="this.action = this.getAttribute('data-path') + '?' + new URLSearchParams(Array.from(new FormData(this)).filter(function (p) { return p[1] !== ''; }));">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>Firma<br><input type="text" name="companyId" required></label></p>
<p><label>Databázové servery<br><input type="text" name="dbServerPool"></label></p>
<p><label>Aplikační servery<br><input type="text" name="appServerPool"></label></p>
<p><button type="submit">Uložit</button></p>
</form>
</body>
</html>
