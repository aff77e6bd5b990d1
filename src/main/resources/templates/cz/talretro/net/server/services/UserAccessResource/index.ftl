<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Přístupy uživatele ${it.user.username?html}</title>
</head>
<body>
${naviPath()}
<h1>Přístupy uživatele ${it.user.username?html}</h1>
<p>${(it.user.name!"")?html}</p>
<table>
<tr><th>Firma</th><th>Identifikátor</th><th>Stav</th><th>Správce</th><th>Připojení</th></tr>
<#list (it.user.accessList)![] as a>
<tr><td><a href="/c/${a.dbNazev?url}">${(a.nazev!"")?html}</a></td><td>${a.dbNazev?html}</td><td>${(a.stavEnum!"")?html}</td><td>${a.admin?string("ano", "ne")}</td><td>${(a.connectionType!"")?html}</td></tr>
<#else>
<tr><td colspan="5">Uživatel nemá přístup do žádné firmy.</td></tr>
</#list>
</table>
<p><a href="/u/${it.user.username?url}">Uživatel</a> | <a href="/a">Přístupy všech uživatelů</a></p>
</body>
</html>
