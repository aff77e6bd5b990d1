<#-- Print reports of an evidence (…/{evidence}/reports; implicit view). Model: it = ReportDescriptors.
     A report is printed as PDF with the "report-name" parameter (RestActionHelper.fillReportParameters). -->
<#assign zaklad = baseUrl?remove_ending("/reports")>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Tiskové sestavy</title>
</head>
<body>
${naviPath()}
<h1>Tiskové sestavy</h1>
<table>
<tr><th>Sestava</th><th>Identifikátor</th></tr>
<#list it.list![] as r>
<tr><td><a href="${zaklad?html}.pdf?report-name=${r.reportId?url}">${(r.reportName!r.reportId)?html}</a></td><td>${r.reportId?html}</td></tr>
<#else>
<tr><td colspan="2">Žádná sestava</td></tr>
</#list>
</table>
</body>
</html>
