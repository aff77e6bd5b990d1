<#-- Toolbar of an evidence (…/{evidence}/toolbars; implicit view). Model: it = ToolBarDescriptors. -->
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Nástrojová lišta</title>
</head>
<body>
${naviPath()}
<h1>Nástrojová lišta</h1>
<table>
<tr><th>Položka</th><th>Identifikátor</th><th>Služba</th></tr>
<#list it.list![] as t>
<tr><td><a href="${(t.url!"")?html}">${(t.actionName!t.actionId!"")?html}</a></td><td>${(t.actionId!"")?html}</td><td>${t.isService?string}</td></tr>
<#else>
<tr><td colspan="3">Žádná položka</td></tr>
</#list>
</table>
</body>
</html>
