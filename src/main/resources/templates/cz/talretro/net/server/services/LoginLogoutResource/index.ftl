<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Přihlášení a odhlášení</title>
</head>
<body>
<h1>Přihlášení a odhlášení</h1>
<#if isLogged>
<p>Přihlášen: <strong>${loggedUser.name?html}</strong></p>
<ul>
<li><a href="/login-logout/logout">Odhlásit</a></li>
<li><a href="/">Pokračovat</a></li>
</ul>
<#else>
<ul>
<li><a href="/login-logout/login-form">Přihlásit</a></li>
<#if it.useSSO><li><a href="/login-logout/sso">Jednotné přihlášení</a></li></#if>
</ul>
</#if>
<ul>
<li><a href="/login-logout/howto">Jak se připojit</a></li>
<li><a href="/login-logout/connection-file">Soubor s připojením pro desktopovou aplikaci</a></li>
</ul>
</body>
</html>
