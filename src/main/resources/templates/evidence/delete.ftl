<#-- Confirmation of a delete (";delete" on a detail). Model: it = ActionDetail. The POST with the
     delete matrix parameter deletes the record and redirects to the list (ActionDetail.convertFrom). -->
<#include "/evidence/i-hodnota.ftl">
<#assign o = it.object>
<#assign nazev = it.name?remove_beginning("!!!")>
<#assign titulek = (it.getObjectTitle(o))!it.id>
<#assign detailUrl = it.getOwnURI(uriInfo)?string>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Smazat: ${titulek?html}</title>
</head>
<body>
${naviPath()}
<h1>${nazev?html}: smazat ${titulek?html}?</h1>
<table>
<#list it.itemsForHtml as pd>
<tr><th>${pd.propertyName?html}</th><td><@hodnota v=(o[pd.propertyName])!"" typ=(pd.type?string)!""/></td></tr>
</#list>
</table>
<form method="post" action="${detailUrl?html};delete">
<input type="hidden" name="token" value="${csrfToken}">
<p><button type="submit">Smazat</button> <a href="${detailUrl?html}">Zpět</a></p>
</form>
</body>
</html>
