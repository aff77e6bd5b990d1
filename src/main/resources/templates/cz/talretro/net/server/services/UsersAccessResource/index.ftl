<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Přístupy uživatelů do firem</title>
</head>
<body>
${naviPath()}
<h1>Přístupy uživatelů do firem</h1>
<table>
<tr><th>Uživatel</th><th>Jméno</th><th>Firmy</th></tr>
<#list it.list as ua>
<tr><td><a href="/a/${ua.username?url}">${ua.username?html}</a></td><td>${(ua.name!"")?html}</td><td><#list (ua.accessList)![] as a>${(a.nazev!a.dbNazev)?html}<#sep>, </#list></td></tr>
<#else>
<tr><td colspan="3">Žádný uživatel</td></tr>
</#list>
</table>
<p><a href="/u">Uživatelé</a> | <a href="/admin">Administrace</a></p>
</body>
</html>
