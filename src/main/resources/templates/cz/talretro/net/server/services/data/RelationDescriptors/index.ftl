<#-- Relations (sub-evidences) of an evidence or a record (…/relations, …/{id}/relations; implicit view).
     Model: it = RelationDescriptors; each url is the segment after the record. -->
<#assign zaklad = baseUrl?remove_ending("/relations")>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Vazby</title>
</head>
<body>
${naviPath()}
<h1>Vazby</h1>
<table>
<tr><th>Vazba</th><th>Evidence</th></tr>
<#list it.list![] as r>
<tr><td><a href="${zaklad?html}/${r.url?html}">${(r.name!r.url)?html}</a></td><td>${(r.evidenceType.path)!""}</td></tr>
<#else>
<tr><td colspan="2">Žádná vazba</td></tr>
</#list>
</table>
</body>
</html>
