<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Vlákna serveru</title>
</head>
<body>
<h1>Vlákna serveru</h1>
<p><a href="/status/thread-pool?counters=true">Počty</a> | <a href="/status/thread-pool?threads=true">Zpracovávané požadavky</a> | <a href="/status/thread-pool?threads=true&amp;all=true">Všechna vlákna</a> | <a href="/status/thread-pool?local=true">Jen tento server</a></p>
<#if it.requestLoggerAvailable>
<form method="post" action="/status/thread-pool/request-logger-control">
<input type="hidden" name="token" value="${csrfToken}">
<p>Záznam požadavků: ${it.requestLoggerEnabled?string("zapnut", "vypnut")}
<button type="submit"><#if it.requestLoggerEnabled>Vypnout<#else>Zapnout</#if></button></p>
</form>
</#if>
<#list it.list as i>
<h2>${(i.server!"")?html}</h2>
<#if i.serverPoolCounters??>
<#assign c = i.serverPoolCounters>
<table>
<tr><th>Vlákna (min / max)</th><td>${c.threads?c} (${c.minThreads?c} / ${c.maxThreads?c})</td></tr>
<tr><th>Volná vlákna</th><td>${c.idleThreads?c}</td></tr>
<tr><th>Fronta (max)</th><td>${c.queueSize?c} (${c.maxQueued?c})</td></tr>
<tr><th>Vlákna pro databázová spojení (max)</th><td>${c.jdbcThreads?c} (${c.jdbcThreadsMax?c})</td></tr>
</table>
</#if>
<#if i.couchDbPoolCounters??>
<p>Spojení do CouchDB: ${i.couchDbPoolCounters.connections?c} / ${i.couchDbPoolCounters.maxConnections?c}</p>
</#if>
<p>Fronta událostí: ${i.mainEventLoopQueueSize?c}, fronta e-mailů: ${i.mailEventLoopQueueSize?c}</p>
<#if i.threadList?? && i.threadList?has_content>
<table>
<tr><th>Vlákno</th><th>Typ</th><th>Stav</th><th>Adresa</th><th>Uživatel</th><th>Požadavek</th><th>Trvání</th></tr>
<#list i.threadList as t>
<tr><td>${(t.thread!"")?html}</td><td>${(t.type!"")?html}</td><td>${(t.state!"")?html}</td><td>${(t.remoteAddr!"")?html}</td><td>${(t.user!"")?html}</td><td>${(t.request!"")?html}</td><td>${(t.durationAsString!"")?html}</td></tr>
</#list>
</table>
</#if>
</#list>
<p><a href="/status">Stav serveru</a></p>
</body>
</html>
