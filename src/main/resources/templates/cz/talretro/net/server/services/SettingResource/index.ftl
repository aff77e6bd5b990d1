<#function plain x><#if x?is_number || x?is_boolean><#return x?c><#else><#return x?string></#if></#function>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${it.key?html}</title>
</head>
<body>
${naviPath()}
<h1>${it.key?html}</h1>
<form method="post" action="/setting">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>Hodnota<br><input type="text" name="${it.key?html}" value="<#if it.value??>${plain(it.value)?html}</#if>" size="60"></label></p>
<p><button type="submit">Uložit</button></p>
</form>
<p><a href="/setting">Všechna nastavení</a></p>
</body>
</html>
