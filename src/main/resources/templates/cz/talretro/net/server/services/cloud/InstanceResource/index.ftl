<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Instance ${it.instance.id?html}</title>
</head>
<body>
<h1>Instance ${it.instance.id?html}</h1>
<#assign i = it.instance>
<table>
<tr><th>Adresy</th><td><#list (i.hosts)![] as x>${x?html}<#sep>, </#list></td></tr>
<tr><th>Porty</th><td><#list (i.ports)![] as x>${x?html}<#sep>, </#list></td></tr>
<tr><th>Databázové servery</th><td>${(i.dbServerPool!"")?html}</td></tr>
<tr><th>Aplikační servery</th><td>${(i.appServerPool!"")?html}</td></tr>
<tr><th>Nadřazená instance</th><td>${(i.parentInstace!"")?html}</td></tr>
<tr><th>Otisk klíče správce</th><td>${(i.adminKeyFingerprint!"")?html}</td></tr>
<tr><th>Otisk certifikátu CA</th><td>${(i.caCertFingerprint!"")?html}</td></tr>
<tr><th>Vzor jména CA</th><td>${(i.caCommonNameRegex!"")?html}</td></tr>
<tr><th>Blokována</th><td>${(i.isBlocked()?string("ano", "ne"))!""}</td></tr>
</table>
<h2>Úprava</h2>
<form method="post" action="/i/${i.id?url}" data-path="/i/${i.id?url}" onsubmit="this.action = this.getAttribute('data-path') + '?' + new URLSearchParams(Array.from(new FormData(this)).filter(function (p) { return p[1] !== ''; }));">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>Přidat adresu<br><input type="text" name="add-host"></label></p>
<p><label>Přidat port<br><input type="text" name="add-port"></label></p>
<p><label>Třída ověřování<br><input type="text" name="set-authClass"></label></p>
<p><label>Databázové servery<br><input type="text" name="set-dbServerPool"></label></p>
<p><label>Aplikační servery<br><input type="text" name="set-appServerPool"></label></p>
<p><label>Nadřazená instance<br><input type="text" name="parent-instance"></label></p>
<p><label>Blokována<br><select name="blocked"><option value=""></option><option value="false">ne</option><option value="true">ano</option></select></label></p>
<p><button type="submit">Uložit</button></p>
</form>
<form method="post" action="/i/${i.id?url}/clear-registered-connections" data-path="/i/${i.id?url}/clear-registered-connections" onsubmit="this.action = this.getAttribute('data-path') + '?' + new URLSearchParams(Array.from(new FormData(this)).filter(function (p) { return p[1] !== ''; }));">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>Skupina<br><input type="text" name="group"></label>
<button type="submit">Zrušit registrovaná připojení</button></p>
</form>
<form method="post" action="/i/${i.id?url}/upgrade" data-path="/i/${i.id?url}/upgrade" onsubmit="this.action = this.getAttribute('data-path') + '?' + new URLSearchParams(Array.from(new FormData(this)).filter(function (p) { return p[1] !== ''; }));">
<input type="hidden" name="token" value="${csrfToken}">
<p><label><input type="checkbox" name="skipTermination" value="true"> Neukončovat připojení</label>
<button type="submit">Aktualizovat databáze firem</button></p>
</form>
<p><a href="/i">Instance</a></p>
</body>
</html>
