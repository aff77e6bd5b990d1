<#-- Evidences of a company (/c/{id}/evidence-list as HTML, also the implicit view).
     Model: it = EvidenceDescriptors. -->
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Evidence firmy ${(it.companyName!it.companyId)?html}</title>
</head>
<body>
${naviPath()}
<h1>Evidence firmy ${(it.companyName!it.companyId)?html}</h1>
<table>
<tr><th>Evidence</th><th>Cesta</th></tr>
<#list it.evidenceDescriptors![] as e>
<tr><td><a href="/c/${it.companyId?url}/${e.evidencePath?url}">${(e.evidenceName!e.evidencePath)?html}</a></td><td>${e.evidencePath?html}</td></tr>
<#else>
<tr><td colspan="2">Žádná evidence</td></tr>
</#list>
</table>
<p><a href="/c/${it.companyId?url}">Firma</a></p>
</body>
</html>
