<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Aplikační servery ${it.pool.id?html}</title>
</head>
<body>
<h1>Aplikační servery ${it.pool.id?html}</h1>
<#assign p = it.pool>
<table>
<tr><th>Server</th><th>Název</th><th>Role</th><th>Uzel</th><th>Priorita</th><th>Ignorován</th></tr>
<#list (p.servers)![] as s>
<tr><td>${(s.server!"")?html}</td><td>${(s.name!"")?html}</td><td>${(s.role!"")?html}</td><td>${(s.node!"")?html}</td><td>${(s.priority?c)!""}</td><td>${(s.ignore?string("ano", "ne"))!""}</td></tr>
</#list>
</table>
<p>Verze protokolu: ${p.protocolVersion?c}<#if p.zone??>, zóna ${p.zone?html}</#if><#if p.fallbackAppPoolId??>, záložní skupina ${p.fallbackAppPoolId?html}</#if></p>
<h2>Úprava</h2>
<form method="post" action="/app-pools/${p.id?url}" data-path="/app-pools/${p.id?url}" onsubmit="this.action = this.getAttribute('data-path') + '?' + new URLSearchParams(Array.from(new FormData(this)).filter(function (p) { return p[1] !== ''; }));">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>Přidat server (adresa:port)<br><input type="text" name="add-server"></label></p>
<p><label>Verze protokolu<br><input type="number" name="set-protocol-version" min="0"></label></p>
<p><button type="submit">Uložit</button></p>
</form>
<p><a href="/app-pools">Aplikační servery</a></p>
</body>
</html>
