<#-- Generic list of an evidence. Model: it = ActionList (RestActionHelper.getHtmlTemplate). -->
<#include "/evidence/i-hodnota.ftl">
<#assign er = it.evidenceResource>
<#assign nazev = it.name?remove_beginning("!!!")>
<#assign listUrl = it.getOwnURI(uriInfo)?string>
<#assign sloupce = it.itemsForHtml>
<#assign radky = it.list![]>
<#assign q = it.fullTextQuery!"">
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${nazev?html}</title>
</head>
<body>
${naviPath()}
<h1>${nazev?html}</h1>
<form method="get" action="${baseUrl?html}">
<p><label>Hledat <input type="search" name="q" value="${q?html}"></label> <button type="submit">Hledat</button></p>
</form>
<#if (it.localizedFilter)?has_content><p>Filtr: ${it.localizedFilter?html}</p></#if>
<#-- The toolbar of a list as EvidenceResource.getToolBars builds it (new record, services such as
     statement import, export formats). -->
<ul>
<#list er.getToolBars().list as t><#if t.canShow2(false, false, false, false)>
<li><a href="${t.url?html}">${(t.actionName!t.actionId)?html}</a></li>
</#if></#list>
</ul>
<p><a href="${listUrl?html}/properties">Vlastnosti</a> | <a href="${listUrl?html}/relations">Vazby</a> | <a href="${listUrl?html}/reports">Tiskové sestavy</a></p>
<table>
<tr><th>ID</th><#list sloupce as pd><th>${pd.propertyName?html}</th></#list></tr>
<#list radky as r>
<tr><td><#if (r.id)??><a href="${er.getDetailURI(r.id?c)?string?html}">${r.id?c}</a></#if></td><#list sloupce as pd><td><@hodnota v=(r[pd.propertyName])!"" typ=(pd.type?string)!""/></td></#list></tr>
<#else>
<tr><td colspan="${(sloupce?size + 1)?c}">Žádný záznam</td></tr>
</#list>
</table>
<#if !it.showAll>
<#assign start = (it.start!0)>
<#assign limit = it.limit>
<#assign dotaz><#if q?has_content>&amp;q=${q?url}</#if></#assign>
<p>Strana ${(it.page + 1)?c} z ${it.maxPage?c} (záznamů ${it.rowCount?c})<#if (start > 0)> | <a href="${baseUrl?html}?start=${[start - limit, 0]?max?c}&amp;limit=${limit?c}${dotaz}">Předchozí</a></#if><#if (start + limit < it.rowCount)> | <a href="${baseUrl?html}?start=${(start + limit)?c}&amp;limit=${limit?c}${dotaz}">Další</a></#if> | <a href="${baseUrl?html}?limit=0${dotaz}">Vše</a></p>
</#if>
</body>
</html>
