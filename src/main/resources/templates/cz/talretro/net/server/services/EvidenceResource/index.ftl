<#-- Implicit view of an evidence resource (Jersey resolves it for every subclass, e.g. the resources
     of net.server.evidence, by walking up the class hierarchy). Model: it = EvidenceResource. -->
<#assign nazev = it.name?remove_beginning("!!!")>
<#assign listUrl = it.listURI?string>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${nazev?html}</title>
</head>
<body>
${naviPath()}
<h1>${nazev?html}</h1>
<ul>
<li><a href="${listUrl?html}">Seznam záznamů</a></li>
<li><a href="${listUrl?html}/properties">Vlastnosti</a> (<a href="${listUrl?html}/all-properties">všechny</a>)</li>
<li><a href="${listUrl?html}/relations">Vazby</a></li>
<li><a href="${listUrl?html}/actions">Akce</a></li>
<li><a href="${listUrl?html}/toolbars">Nástrojová lišta</a></li>
<li><a href="${listUrl?html}/reports">Tiskové sestavy</a></li>
<#if it.isWorkflowEnabled>
<li><a href="${listUrl?html}/workflows">Procesy</a></li>
<li><a href="${listUrl?html}/named-filters">Pojmenované filtry</a></li>
</#if>
<li><a href="${listUrl?html}/schema-export">Schéma XML exportu</a> | <a href="${listUrl?html}/schema-import">Schéma XML importu</a></li>
<li><a href="${listUrl?html}/opensearch">OpenSearch</a></li>
</ul>
</body>
</html>
