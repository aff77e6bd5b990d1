<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Databázová spojení ${(it.server!"")?html}</title>
</head>
<body>
<h1>Databázová spojení ${(it.server!"")?html}</h1>
<table>
<tr><th>Firma</th><th>Instance</th><th>Spojení (používaná / max)</th><th>Nečinná</th></tr>
<#list (it.connPools)![] as p><tr><td>${(p.companyId!p.key!"")?html}</td><td>${(p.instanceId!"")?html}</td><td>${p.numConnectionsAllUsers?c} (${p.numBusyConnectionsAllUsers?c} / ${p.maxPoolSize?c})</td><td>${p.idleConnections?c}</td></tr></#list>
</table>
</body>
</html>
