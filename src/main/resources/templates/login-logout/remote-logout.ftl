<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Přihlášení na jiném zařízení</title>
</head>
<body>
<h1>Přihlášení na jiném zařízení</h1>
<p>Pod vaším uživatelským jménem je přihlášen někdo na jiném zařízení. Chcete jeho přihlášení ukončit a pokračovat zde?</p>
<form method="post" action="/login-logout/remote-logout<#if returnUrl?? && returnUrl?has_content>?returnUrl=${returnUrl?url}</#if>">
<input type="hidden" name="token" value="${csrfToken}">
<p><button type="submit">Ukončit přihlášení na jiném zařízení a pokračovat</button></p>
</form>
<p><a href="/login-logout/logout">Odhlásit se</a></p>
</body>
</html>
