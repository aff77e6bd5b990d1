<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Databázové servery</title>
</head>
<body>
<h1>Databázové servery</h1>
<table>
<tr><th>Skupina</th><th>Hlavní server</th><th>Záložní servery</th><th>Předpřipravené firmy</th><th>Přejmenování databází</th><th>Zóna</th></tr>
<#list it.list as p>
<tr><td><a href="/db-pools/${p.id?url}">${p.id?html}</a></td><td>${(p.master!"")?html}</td><td><#list (p.slaves)![] as x>${x?html}<#sep>, </#list></td><td>${p.precreateCount?c}</td><td>${p.hasNameMangling?string("ano", "ne")}</td><td>${(p.zone!"")?html}</td></tr>
</#list>
</table>
<h2>Nová skupina</h2>
<form method="post" action="/db-pools" data-path="/db-pools" onsubmit="this.action = this.getAttribute('data-path') + '?' + new URLSearchParams(Array.from(new FormData(this)).filter(function (p) { return p[1] !== ''; }));">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>Identifikátor<br><input type="text" name="id" required></label></p>
<p><label>Hlavní server<br><input type="text" name="master"></label></p>
<p><label>Záložní server<br><input type="text" name="slave"></label></p>
<p><label>Počet předpřipravených firem<br><input type="number" name="precreate-count" min="0"></label></p>
<p><button type="submit">Vytvořit</button></p>
</form>
</body>
</html>
