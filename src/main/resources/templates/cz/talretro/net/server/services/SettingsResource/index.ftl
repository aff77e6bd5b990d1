<#function plain x><#if x?is_number || x?is_boolean><#return x?c><#else><#return x?string></#if></#function>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${it.name?remove_beginning("!!!")?html}</title>
</head>
<body>
${naviPath()}
<h1>${it.name?remove_beginning("!!!")?html}</h1>
<form method="post" action="/setting">
<input type="hidden" name="token" value="${csrfToken}">
<table>
<tr><th>Nastavení</th><th>Hodnota</th></tr>
<#list it.list as s>
<tr><td><a href="/setting/${s.key?url}">${s.key?html}</a></td><td><input type="text" name="${s.key?html}" value="<#if s.value??>${plain(s.value)?html}</#if>" size="50"></td></tr>
</#list>
</table>
<p><button type="submit">Uložit</button></p>
</form>
<p><a href="/admin">Administrace</a></p>
</body>
</html>
