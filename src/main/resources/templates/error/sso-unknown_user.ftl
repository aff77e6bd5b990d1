<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Neznámý uživatel</title>
</head>
<body>
<h1>Neznámý uživatel</h1>
<p>Uživatel<#if uid?? && uid?has_content> s identifikátorem <strong>${uid?html}</strong></#if> nemá na tomto serveru účet.</p>
<p><a href="/login-logout/login-form?auth=html">Přihlásit se jménem a heslem</a></p>
</body>
</html>
