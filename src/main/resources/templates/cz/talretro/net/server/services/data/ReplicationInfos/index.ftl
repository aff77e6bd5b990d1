<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Replikace</title>
</head>
<body>
<h1>Replikace</h1>
<table>
<tr><th>Adresa</th><th>Poslední synchronizace</th><th>Zpoždění</th></tr>
<#list it.list as r>
<tr><td>${(r.url!"")?html}</td><td><#if r.lastSyncTime??>${r.lastSyncTime?string("d.M.yyyy H:mm")}</#if></td><td>${(r.delayAsString!"")?html}</td></tr>
</#list>
</table>
<p><a href="/status">Stav serveru</a></p>
</body>
</html>
