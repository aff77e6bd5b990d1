<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${it.name?remove_beginning("!!!")?html}</title>
</head>
<body>
<#if isLogged><p>Přihlášen: <strong>${loggedUser.name?html}</strong> | <a href="/login-logout/logout">Odhlásit</a></p></#if>
<h1>${it.name?remove_beginning("!!!")?html}</h1>
<h2>Firmy</h2>
<ul>
<li><a href="/c">Seznam firem</a></li>
<li><a href="/c-all">Všechny firmy včetně skrytých</a></li>
<li><a href="/admin/zalozeni-firmy">Založit firmu</a></li>
<li><a href="/admin/disk-usage">Využití disku</a></li>
</ul>
<h2>Uživatelé a licence</h2>
<ul>
<li><a href="/u">Uživatelé</a></li>
<li><a href="/a">Přístupy uživatelů do firem</a></li>
<li><a href="/g">Skupiny</a></li>
<li><a href="/license">Licence</a></li>
</ul>
<h2>Server</h2>
<ul>
<li><a href="/setting">Nastavení serveru</a></li>
<li><a href="/admin/server-settings">Síť a provoz</a></li>
<li><a href="/admin/auth-settings">Přihlašování</a></li>
<li><a href="/status">Stav serveru</a></li>
<li><a href="/status/session">Přihlášení uživatelé</a></li>
<li><a href="/status/user">Otevřené firmy</a></li>
<li><a href="/status/connection">Připojení desktopových aplikací</a></li>
<li><a href="/status/thread-pool">Vlákna serveru</a></li>
<li><a href="/status/conn-pool">Databázová spojení</a></li>
<li><a href="/status/web-hooks">Web hooky</a></li>
<#if isCloud>
<li><a href="/status/cluster">Cluster</a></li>
<li><a href="/status/replication">Replikace</a></li>
<li><a href="/i">Instance</a></li>
<li><a href="/db-pools">Databázové servery</a></li>
<li><a href="/app-pools">Aplikační servery</a></li>
<li><a href="/company-pools">Umístění firem</a></li>
</#if>
</ul>
</body>
</html>
