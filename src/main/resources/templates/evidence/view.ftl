<#-- Generic detail of a record. Model: it = ActionDetail (RestActionHelper.getHtmlTemplate). -->
<#include "/evidence/i-hodnota.ftl">
<#assign er = it.evidenceResource>
<#assign o = it.object>
<#assign nazev = it.name?remove_beginning("!!!")>
<#assign titulek = (it.getObjectTitle(o))!it.id>
<#assign detailUrl = it.getOwnURI(uriInfo)?string>
<#assign listUrl = er.listURI?string>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${nazev?html}: ${titulek?html}</title>
</head>
<body>
${naviPath()}
<h1>${nazev?html}: ${titulek?html}</h1>
<table>
<#list it.itemsForHtml as pd>
<tr><th>${pd.propertyName?html}</th><td><@hodnota v=(o[pd.propertyName])!"" typ=(pd.type?string)!""/></td></tr>
</#list>
</table>
<#-- The toolbar of a detail as EvidenceResource.getToolBars builds it: the evidence's actions (edit,
     delete, record actions "/a/{id}"), custom buttons, export formats and services. -->
<ul>
<#list er.getToolBars(o).list as t><#if t.canShow(o, false, false, false)>
<li><a href="${t.url?html}">${(t.actionName!t.actionId)?html}</a></li>
</#if></#list>
</ul>
<#assign vazby = er.getSubEvidences(o).list![]>
<#if vazby?has_content>
<h2>Vazby</h2>
<ul>
<#list vazby as v>
<li><a href="${detailUrl?html}/${v.url?html}">${(v.name!v.url)?html}</a></li>
</#list>
</ul>
</#if>
<p><a href="${listUrl?html}">Zpět na seznam</a></p>
</body>
</html>
