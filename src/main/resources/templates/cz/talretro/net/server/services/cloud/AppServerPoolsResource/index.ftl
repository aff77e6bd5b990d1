<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Aplikační servery</title>
</head>
<body>
<h1>Aplikační servery</h1>
<table>
<tr><th>Skupina</th><th>Servery</th><th>Verze protokolu</th><th>Zóna</th></tr>
<#list it.list as p>
<tr><td><a href="/app-pools/${p.id?url}">${p.id?html}</a></td><td><#list (p.servers)![] as s>${(s.server!"")?html}<#sep>, </#list></td><td>${p.protocolVersion?c}</td><td>${(p.zone!"")?html}</td></tr>
</#list>
</table>
<h2>Nová skupina</h2>
<form method="post" action="/app-pools" data-path="/app-pools" onsubmit="this.action = this.getAttribute('data-path') + '?' + new URLSearchParams(Array.from(new FormData(this)).filter(function (p) { return p[1] !== ''; }));">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>Identifikátor<br><input type="text" name="id" required></label></p>
<p><label>Server (adresa:port)<br><input type="text" name="server"></label></p>
<p><button type="submit">Vytvořit</button></p>
</form>
</body>
</html>
