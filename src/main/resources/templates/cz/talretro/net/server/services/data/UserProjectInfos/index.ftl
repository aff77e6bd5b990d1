<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Otevřené firmy</title>
</head>
<body>
<h1>Otevřené firmy</h1>
<p>Počet: ${it.totalCount?c}</p>
<table>
<tr><th>Server</th><th>Instance</th><th>Firma</th><th>Uživatel</th><th>Jazyk</th><th>Naposledy použito</th><th></th></tr>
<#list it.list as p>
<tr>
<td>${(p.node!"")?html}</td>
<td>${(p.instanceId!"")?html}</td>
<td>${(p.companyId!"")?html}</td>
<td>${(p.username!"")?html}</td>
<td>${(p.lang!"")?html}</td>
<td><#if p.lastUsed??>${p.lastUsed?string("d.M.yyyy H:mm")}</#if></td>
<td><#if p.username??><form method="post" action="/status/user/${p.username?url}/logout<#if p.companyId??>?company=${p.companyId?url}</#if>"><input type="hidden" name="token" value="${csrfToken}"><#if p.instanceId??><input type="hidden" name="instance" value="${p.instanceId?html}"></#if><button type="submit">Zavřít</button></form></#if></td>
</tr>
</#list>
</table>
<p><a href="/status">Stav serveru</a></p>
</body>
</html>
