<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Přihlášení</title>
</head>
<body>
<h1>Přihlášení</h1>
<#if it.showVersionWarning>
<p><strong>${it.defaultVersionWarning?html}</strong></p>
</#if>
<#if it.errorString?? && it.errorString?has_content>
<p><strong>${it.errorString?html}</strong></p>
</#if>
<#assign warning = (uriInfo.queryParameters.getFirst("warning"))!"">
<#if warning?has_content>
<p>${warning?html}</p>
</#if>
<form method="post" action="/login-logout/login?returnUrl=${it.returnUrl?url}">
<p><label>Uživatelské jméno<br><input type="text" name="username" value="${it.defaultUsername?html}" autofocus></label></p>
<p><label>Heslo<br><input type="password" name="password"></label></p>
<p><label>Ověřovací kód (jen při dvoufázovém ověření)<br><input type="text" name="otp" autocomplete="one-time-code"></label></p>
<p><button type="submit">Přihlásit</button></p>
</form>
<#if it.useSSO>
<p><a href="/login-logout/sso?returnUrl=${it.returnUrl?html}">Jednotné přihlášení</a></p>
</#if>
<p>Jazyk: <#list ["cs", "sk", "en", "de"] as l><a href="/login-logout/lang?lang=${l}&amp;returnUrl=%2Flogin-logout%2Flogin-form">${l}</a><#sep> | </#list></p>
<p><a href="/login-logout/howto">Jak se připojit</a></p>
</body>
</html>
