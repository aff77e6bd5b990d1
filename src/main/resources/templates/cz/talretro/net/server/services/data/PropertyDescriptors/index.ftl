<#-- Properties of an evidence (…/{evidence}/properties, …/all-properties; implicit view).
     Model: it = PropertyDescriptors. -->
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Vlastnosti: ${(it.evidenceName!it.tagName!"")?html}</title>
</head>
<body>
${naviPath()}
<h1>Vlastnosti: ${(it.evidenceName!it.tagName!"")?html}</h1>
<p>Element: <code>${(it.tagName!"")?html}</code><#if it.dbName??>, tabulka: <code>${it.dbName?html}</code></#if></p>
<table>
<tr><th>Vlastnost</th><th>Typ</th><th>Odkaz na evidenci</th><th>Zápis</th><th>Přepsatelná</th><th>Viditelná</th></tr>
<#list it.list![] as pd>
<tr><td><a href="${baseUrl?html}/${pd.propertyName?url}">${pd.propertyName?html}</a></td><td>${(pd.type?string)!""}<#if pd.type?? && pd.type?string == "select"> (<a href="${baseUrl?html}/${pd.propertyName?url}/values">hodnoty</a>)</#if></td><td><#if pd.fkEvidenceType??><#if pd.url??><a href="${pd.url?html}">${pd.fkEvidenceType.path?html}</a><#else>${pd.fkEvidenceType.path?html}</#if></#if></td><td>${pd.isWritable?string("ano", "ne")}</td><td>${pd.isOverWritable?string("ano", "ne")}</td><td>${pd.showToUser?string("ano", "ne")}</td></tr>
<#else>
<tr><td colspan="6">Žádná vlastnost</td></tr>
</#list>
</table>
</body>
</html>
