<#assign base = it.getOwnURI(uriInfo)?string>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Firmy</title>
</head>
<body>
<#if isLogged><p>Přihlášen: <strong>${loggedUser.name?html}</strong> | <a href="/login-logout/logout">Odhlásit</a></p></#if>
<h1>Firmy</h1>
<table>
<tr><th>Název</th><th>Identifikátor</th><th>Stav</th><th>Založena</th></tr>
<#list it.list as c>
<tr><td><a href="${base}/${c.dbNazev?url}">${(c.nazev!"")?html}</a></td><td>${c.dbNazev?html}</td><td>${(c.stav!"")?html}</td><td><#if c.createDt??>${c.createDt?string("d.M.yyyy")}</#if></td></tr>
<#else>
<tr><td colspan="4">Žádná firma</td></tr>
</#list>
</table>
<p><a href="/admin/zalozeni-firmy">Založit firmu</a> | <a href="/admin">Administrace</a></p>
</body>
</html>
