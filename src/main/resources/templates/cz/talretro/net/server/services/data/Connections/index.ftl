<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Připojení</title>
</head>
<body>
<h1>Připojení</h1>
<p>Uživatelů: ${it.totalCount?c}, spojení: ${it.totalConnectionCount?c}</p>
<table>
<tr><th>Uživatel</th><th>Relace firmy</th><th>Relace</th><th>Typ</th><th>Počet</th></tr>
<#list it.list as c>
<tr><td>${(c.user!"")?html}</td><td>${(c.companySessionId!"")?html}</td><td>${(c.authSessionId!"")?html}</td><td>${(c.connectionType!"")?html}</td><td>${c.count?c}</td></tr>
</#list>
</table>
<p><a href="/status">Stav serveru</a></p>
</body>
</html>
