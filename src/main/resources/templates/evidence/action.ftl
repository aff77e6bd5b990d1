<#-- Confirmation page of a record action (GET …/{id}/a/{action}). Model: it = ActionDetail,
     actionId. The POST runs the action and redirects to the detail (EvidenceResource.getActionHtmlPost). -->
<#include "/evidence/i-hodnota.ftl">
<#assign er = it.evidenceResource>
<#assign o = it.object>
<#assign nazev = it.name?remove_beginning("!!!")>
<#assign titulek = (it.getObjectTitle(o))!it.id>
<#assign detailUrl = it.getOwnURI(uriInfo)?string>
<#assign nazevAkce = actionId>
<#list er.getActions(o).list![] as a><#if a.actionId == actionId && a.actionName??><#assign nazevAkce = a.actionName></#if></#list>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${nazevAkce?html}: ${titulek?html}</title>
</head>
<body>
${naviPath()}
<h1>${nazev?html}: ${titulek?html}</h1>
<form method="post" action="${detailUrl?html}/a/${actionId?url}">
<input type="hidden" name="token" value="${csrfToken}">
<p>Provést akci <strong>${nazevAkce?html}</strong>?</p>
<p><button type="submit">Provést</button> <a href="${detailUrl?html}">Zpět</a></p>
</form>
</body>
</html>
