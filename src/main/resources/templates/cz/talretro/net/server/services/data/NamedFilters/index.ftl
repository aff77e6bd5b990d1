<#-- Named filters of an evidence (…/{evidence}/named-filters; implicit view). Model: it = NamedFilters.
     A list with a named filter is "{evidence}@{name}" (EvidenceResource.handle). -->
<#assign zaklad = baseUrl?remove_ending("/named-filters")>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Pojmenované filtry</title>
</head>
<body>
${naviPath()}
<h1>Pojmenované filtry</h1>
<table>
<tr><th>Filtr</th><th>Výraz</th></tr>
<#list it.list![] as f>
<tr><td><a href="${zaklad?html}@${f.name?url}">${f.name?html}</a></td><td>${(f.filter!"")?html}</td></tr>
<#else>
<tr><td colspan="2">Žádný filtr</td></tr>
</#list>
</table>
</body>
</html>
