<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Relace ${it.shortSessionId?html}</title>
</head>
<body>
<h1>Relace ${it.shortSessionId?html}</h1>
<table>
<tr><th>Uživatel</th><td>${(it.username!"")?html}</td></tr>
<tr><th>Klient</th><td>${(it.clientType!"")?html}</td></tr>
<tr><th>Vytvořena</th><td>${(it.createDateAsString!"")?html}</td></tr>
<tr><th>Naposledy aktivní</th><td>${(it.keepAliveAsString!"")?html}</td></tr>
<tr><th>Počet použití</th><td>${it.usageCount?c}</td></tr>
<tr><th>Adresy</th><td><#list (it.addresses)![] as a>${a?html}<#sep>, </#list></td></tr>
<tr><th>Čerpá licenci</th><td>${it.consumesLicense?string("ano", "ne")}</td></tr>
<tr><th>Zastaralá</th><td>${it.obsolete?string("ano", "ne")}</td></tr>
<tr><th>Odhlášená</th><td>${it.loggedOut?string("ano", "ne")}</td></tr>
</table>
<form method="post" action="/status/session/${it.shortSessionId?url}/logout">
<input type="hidden" name="token" value="${csrfToken}">
<p><button type="submit">Odhlásit</button></p>
</form>
<p><a href="/status/session">Přihlášení uživatelé</a></p>
</body>
</html>
