<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Cluster</title>
</head>
<body>
<h1>Cluster</h1>
<p>Počet serverů: ${it.totalCount?c}</p>
<table>
<tr><th>Server</th><th>Stav</th><th>Verze dat</th><th>Poslední změna</th><th>Tento server</th></tr>
<#list it.list as b>
<tr><td>${(b.host!"")?html}</td><td>${(b.state!"")?html}</td><td>${b.lastVersion?c}</td><td><#if b.lastUpdate??>${b.lastUpdate?string("d.M.yyyy H:mm")}</#if></td><td>${b.itsMyself?string("ano", "ne")}</td></tr>
</#list>
</table>
<p><a href="/status">Stav serveru</a></p>
</body>
</html>
