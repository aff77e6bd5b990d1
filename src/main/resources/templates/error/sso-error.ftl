<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Chyba jednotného přihlášení</title>
</head>
<body>
<h1>Chyba jednotného přihlášení</h1>
<#if message?? && message?has_content>
<p>${message?html}</p>
</#if>
<p><a href="/login-logout/sso">Zkusit znovu</a> | <a href="/login-logout/login-form?auth=html">Přihlásit se jménem a heslem</a></p>
</body>
</html>
