<#-- Virtual evidences of a company (implicit view). Model: it = VirtualEvidenceDescriptors. -->
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Virtuální evidence firmy ${(it.companyName!it.companyId)?html}</title>
</head>
<body>
${naviPath()}
<h1>Virtuální evidence firmy ${(it.companyName!it.companyId)?html}</h1>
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
