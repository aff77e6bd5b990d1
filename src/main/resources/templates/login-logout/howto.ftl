<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Jak se připojit</title>
</head>
<body>
<h1>Jak se připojit</h1>
<h2>Webový prohlížeč</h2>
<p>Otevřete adresu <a href="/">${(isSecure?string("https", "http"))}://${serverName?html}:${serverPort?c}/</a> a přihlaste se svým uživatelským jménem a heslem.</p>
<h2>Desktopová aplikace</h2>
<p>Stáhněte si <a href="/login-logout/connection-file">soubor s připojením</a> a otevřete jej v aplikaci, nebo v ní zadejte server <strong>${serverName?html}</strong> a port <strong>${serverPort?c}</strong>.</p>
<h2>REST API</h2>
<p>Přehled firem: <a href="/c.xml">/c.xml</a>, <a href="/c.json">/c.json</a>.</p>
<p><a href="/login-logout/login-form">Přihlášení</a></p>
</body>
</html>
