<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Databázová spojení</title>
</head>
<body>
<h1>Databázová spojení</h1>
<p><a href="/status/conn-pool?local=true">Jen tento server</a></p>
<#list it.list as i>
<h2>${(i.server!"")?html}</h2>
<table>
<tr><th>Firma</th><th>Instance</th><th>Uživatel</th><th>Spojení (používaná / max)</th><th>Nečinná</th><th>Neuzavřená</th><th>Chyby (vrácení / půjčení)</th><th>Ladění</th><th></th></tr>
<#list (i.connPools)![] as p>
<tr>
<td>${(p.companyId!p.key!"")?html}</td>
<td>${(p.instanceId!"")?html}</td>
<td>${(p.user!"")?html}</td>
<td>${p.numConnectionsAllUsers?c} (${p.numBusyConnectionsAllUsers?c} / ${p.maxPoolSize?c})</td>
<td>${p.idleConnections?c}</td>
<td>${p.numUnclosedOrphanedConnectionsAllUsers?c}</td>
<td>${p.numFailedCheckinsDefaultUser?c} / ${p.numFailedCheckoutsDefaultUser?c}</td>
<td>${p.debugUnreturnedConnectionStackTraces?string("ano", "ne")}</td>
<td><#if p.companyId??>
<form method="post" action="/status/conn-pool/${p.companyId?url}/debug"><input type="hidden" name="token" value="${csrfToken}"><#if p.instanceId??><input type="hidden" name="instance" value="${p.instanceId?html}"></#if><button type="submit">Ladění</button></form>
<form method="post" action="/status/conn-pool/${p.companyId?url}/close"><input type="hidden" name="token" value="${csrfToken}"><#if p.instanceId??><input type="hidden" name="instance" value="${p.instanceId?html}"></#if><button type="submit">Uzavřít</button></form>
</#if></td>
</tr>
<#if p.connections?? && p.connections?has_content>
<tr><td></td><td colspan="8"><#list p.connections as ci>${(ci.user!"")?html} ${(ci.ageAsString!"")?html}<#sep>; </#list></td></tr>
</#if>
</#list>
</table>
</#list>
<p><a href="/status">Stav serveru</a></p>
</body>
</html>
