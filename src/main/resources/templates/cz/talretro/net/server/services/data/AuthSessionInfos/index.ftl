<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Přihlášení uživatelé</title>
</head>
<body>
<h1>Přihlášení uživatelé</h1>
<p>Počet relací: ${it.totalCount?c}</p>
<table>
<tr><th>Relace</th><th>Uživatel</th><th>Klient</th><th>Vytvořena</th><th>Naposledy aktivní</th><th>Použití</th><th>Adresy</th><th>Licence</th><th></th></tr>
<#list it.list as s>
<tr>
<td><a href="/status/session/${s.shortSessionId?url}">${s.shortSessionId?html}</a></td>
<td>${(s.username!"")?html}</td>
<td>${(s.clientType!"")?html}</td>
<td>${(s.createDateAsString!"")?html}</td>
<td>${(s.keepAliveAsString!"")?html}</td>
<td>${s.usageCount?c}</td>
<td><#list (s.addresses)![] as a>${a?html}<#sep>, </#list></td>
<td>${s.consumesLicense?string("ano", "ne")}</td>
<td><form method="post" action="/status/session/${s.shortSessionId?url}/logout"><input type="hidden" name="token" value="${csrfToken}"><button type="submit">Odhlásit</button></form></td>
</tr>
</#list>
</table>
<p><a href="/status/session?local=true">Jen tento server</a> | <a href="/status">Stav serveru</a></p>
</body>
</html>
