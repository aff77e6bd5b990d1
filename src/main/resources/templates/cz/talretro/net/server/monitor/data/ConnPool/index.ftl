<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Databázová spojení firmy ${(it.companyId!it.key!"")?html}</title>
</head>
<body>
<h1>Databázová spojení firmy ${(it.companyId!it.key!"")?html}</h1>
<table>
<tr><th>Popis</th><td>${(it.description!"")?html}</td></tr>
<tr><th>Instance</th><td>${(it.instanceId!"")?html}</td></tr>
<tr><th>Uživatel</th><td>${(it.user!"")?html}</td></tr>
<tr><th>Spojení (používaná / max)</th><td>${it.numConnectionsAllUsers?c} (${it.numBusyConnectionsAllUsers?c} / ${it.maxPoolSize?c})</td></tr>
<tr><th>Nečinná</th><td>${it.idleConnections?c}</td></tr>
<tr><th>Neuzavřená</th><td>${it.numUnclosedOrphanedConnectionsAllUsers?c}</td></tr>
<tr><th>Nejvyšší stáří / nečinnost (s)</th><td>${it.maxConnectionAge?c} / ${it.maxIdleTime?c}</td></tr>
<tr><th>Chyby (vrácení / půjčení)</th><td>${it.numFailedCheckinsDefaultUser?c} / ${it.numFailedCheckoutsDefaultUser?c}</td></tr>
<tr><th>Ladění</th><td>${it.debugUnreturnedConnectionStackTraces?string("ano", "ne")}</td></tr>
</table>
<table>
<tr><th>Uživatel</th><th>Stáří</th></tr>
<#list (it.connections)![] as c><tr><td>${(c.user!"")?html}</td><td>${(c.ageAsString!"")?html}</td></tr></#list>
</table>
</body>
</html>
