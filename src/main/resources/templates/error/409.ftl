<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Záznam mezitím změnil jiný uživatel</title>
</head>
<body>
<h1>Záznam mezitím změnil jiný uživatel</h1>
<#if (it.message.msg)?? && it.message.msg?has_content>
<p>${it.message.msg?html}</p>
</#if>
<#if (it.message.detail)?? && it.message.detail?has_content>
<pre>${it.message.detail?html}</pre>
</#if>
<p><a href="/">Úvodní stránka</a></p>
</body>
</html>
