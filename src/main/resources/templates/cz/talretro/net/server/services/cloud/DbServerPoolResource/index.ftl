<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Databázové servery ${it.pool.id?html}</title>
</head>
<body>
<h1>Databázové servery ${it.pool.id?html}</h1>
<#assign p = it.pool>
<table>
<tr><th>Hlavní server</th><td>${(p.master!"")?html}</td></tr>
<tr><th>Záložní servery</th><td><#list (p.slaves)![] as x>${x?html}<#sep>, </#list></td></tr>
<tr><th>Předpřipravené firmy</th><td>${p.precreateCount?c}</td></tr>
<tr><th>Přejmenování databází</th><td>${p.hasNameMangling?string("ano", "ne")}</td></tr>
<tr><th>Zóna</th><td>${(p.zone!"")?html}</td></tr>
<tr><th>Zákazník</th><td>${(p.customer!"")?html}</td></tr>
</table>
<h2>Úprava</h2>
<form method="post" action="/db-pools/${p.id?url}" data-path="/db-pools/${p.id?url}" onsubmit="this.action = this.getAttribute('data-path') + '?' + new URLSearchParams(Array.from(new FormData(this)).filter(function (p) { return p[1] !== ''; }));">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>Hlavní server<br><input type="text" name="set-master"></label></p>
<p><label>Přidat záložní server<br><input type="text" name="add-slave"></label></p>
<p><label>Počet předpřipravených firem<br><input type="number" name="set-precreate-count" min="0"></label></p>
<p><button type="submit">Uložit</button></p>
</form>
<#if !p.hasNameMangling>
<form method="post" action="/db-pools/${p.id?url}/enable-name-mangling">
<input type="hidden" name="token" value="${csrfToken}">
<p><button type="submit">Zapnout přejmenování databází</button></p>
</form>
</#if>
<p><a href="/db-pools">Databázové servery</a></p>
</body>
</html>
