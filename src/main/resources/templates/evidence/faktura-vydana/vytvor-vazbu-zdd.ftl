<#-- Linking a tax document to an advance payment (…/{id}/vytvor-vazbu-zdd). Models: GET: chyba, selectModul
     (choose bank or cash, POST modul; "pokladna" means cash, anything else bank); POST: banPokIt (list of
     that evidence), uhrady (payments ready for the link), id, chyba; GET …/vytvor-vazbu-zdd/{doklIntId}:
     chyba, fakeKodVazby, vygenerovanaVazbaUrl. it = ActionDetail of the invoice. -->
<#include "/evidence/i-hodnota.ftl">
<#assign nazev = it.name?remove_beginning("!!!")>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${nazev?html}: vazba na zálohu</title>
</head>
<body>
${naviPath()}
<h1>${nazev?html}: vazba na zálohu</h1>
<#if chyba??><p><strong>${chyba?html}</strong></p></#if>
<#if vygenerovanaVazbaUrl??>
<p>Vazba byla vytvořena: <a href="${vygenerovanaVazbaUrl?html}">${(fakeKodVazby!vygenerovanaVazbaUrl)?html}</a></p>
<#elseif selectModul!false>
<#if !chyba??>
<form method="post" action="${baseUrl?html}">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>Úhrada z<br><select name="modul"><option value="banka">Banka</option><option value="pokladna">Pokladna</option></select></label></p>
<p><button type="submit">Pokračovat</button></p>
</form>
</#if>
<#elseif uhrady??>
<#assign sloupce = (banPokIt.itemsForHtml)![]>
<table>
<tr><th>ID</th><#list sloupce as pd><th>${pd.propertyName?html}</th></#list></tr>
<#list uhrady as u>
<tr><td><a href="${baseUrl?html}/${u.id?c}">${u.id?c}</a></td><#list sloupce as pd><td><@hodnota v=(u[pd.propertyName])!""/></td></#list></tr>
<#else>
<tr><td colspan="${(sloupce?size + 1)?c}">Žádná úhrada</td></tr>
</#list>
</table>
</#if>
<p><a href="${it.goBackURI?string?html}">Zpět</a></p>
</body>
</html>
