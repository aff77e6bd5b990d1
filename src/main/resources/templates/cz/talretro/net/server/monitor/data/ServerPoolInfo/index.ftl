<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Vlákna serveru ${(it.server!"")?html}</title>
</head>
<body>
<h1>Vlákna serveru ${(it.server!"")?html}</h1>
<#if it.serverPoolCounters??><#assign c = it.serverPoolCounters>
<p>Vlákna ${c.threads?c} (${c.minThreads?c} / ${c.maxThreads?c}), volná ${c.idleThreads?c}, fronta ${c.queueSize?c} (${c.maxQueued?c})</p>
</#if>
<p>Fronta událostí: ${it.mainEventLoopQueueSize?c}, fronta e-mailů: ${it.mailEventLoopQueueSize?c}</p>
<table>
<tr><th>Vlákno</th><th>Typ</th><th>Stav</th><th>Uživatel</th><th>Požadavek</th><th>Trvání</th></tr>
<#list (it.threadList)![] as t><tr><td>${(t.thread!"")?html}</td><td>${(t.type!"")?html}</td><td>${(t.state!"")?html}</td><td>${(t.user!"")?html}</td><td>${(t.request!"")?html}</td><td>${(t.durationAsString!"")?html}</td></tr></#list>
</table>
</body>
</html>
