<#-- Actions of an evidence (…/{evidence}/actions; implicit view). Model: it = ActionDescriptors. -->
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Akce</title>
</head>
<body>
${naviPath()}
<h1>Akce</h1>
<table>
<tr><th>Akce</th><th>Název</th><th>Použití</th><th>Služba</th></tr>
<#list it.list![] as a>
<tr><td>${(a.actionId!"")?html}</td><td>${(a.actionName!"")?html}</td><td>${(a.actionMakesSense?string)!""}</td><td>${(a.isService?string)!""}</td></tr>
<#else>
<tr><td colspan="4">Žádná akce</td></tr>
</#list>
</table>
</body>
</html>
