<#-- Model: the index.html of the web application from the CDN, with asset URLs already rewritten. -->
<#if it?? && it?has_content>
${it}
<#else>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Webová aplikace</title>
</head>
<body>
<h1>Webovou aplikaci se nepodařilo načíst</h1>
<p><a href="${baseUrl?html}">Zkusit znovu</a> | <a href="/login-logout/login-form">Přihlášení</a></p>
</body>
</html>
</#if>
