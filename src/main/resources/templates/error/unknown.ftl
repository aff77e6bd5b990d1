<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Chyba</title>
</head>
<body>
<h1>Chyba</h1>
<#if (it.message.msg)?? && it.message.msg?has_content>
<p>${it.message.msg?html}</p>
</#if>
<#if (it.message.detail)?? && it.message.detail?has_content>
<pre>${it.message.detail?html}</pre>
</#if>
<p><a href="/">Úvodní stránka</a></p>
</body>
</html>
