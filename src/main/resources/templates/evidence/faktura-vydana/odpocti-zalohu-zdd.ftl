<#-- Deduction of an advance or its tax document (…/{id}/odpocti-zalohu-zdd). Models: GET: favIt (list of
     issued invoices), doklady (documents that can be deducted), id, chyba; GET …/{doklFakId}: castka (one
     amount) or castky (several), chyba; failed POST: chyba. it = ActionDetail of the invoice. The POST reads
     castka, or celkZakl, celkSniz, osv, celkSniz2 in this order. -->
<#include "/evidence/i-hodnota.ftl">
<#assign nazev = it.name?remove_beginning("!!!")>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${nazev?html}: odpočet zálohy</title>
</head>
<body>
${naviPath()}
<h1>${nazev?html}: odpočet zálohy</h1>
<#if chyba??><p><strong>${chyba?html}</strong></p></#if>
<#if doklady??>
<#assign sloupce = (favIt.itemsForHtml)![]>
<table>
<tr><th>ID</th><#list sloupce as pd><th>${pd.propertyName?html}</th></#list></tr>
<#list doklady as d>
<tr><td><a href="${baseUrl?html}/${d.id?c}">${d.id?c}</a></td><#list sloupce as pd><td><@hodnota v=(d[pd.propertyName])!""/></td></#list></tr>
<#else>
<tr><td colspan="${(sloupce?size + 1)?c}">Žádný doklad</td></tr>
</#list>
</table>
<#elseif castka?? || castky??>
<form method="post" action="${baseUrl?html}">
<input type="hidden" name="token" value="${csrfToken}">
<#if castka??>
<p><label>Částka<br><input type="text" name="castka" value="${text(castka)?html}"></label></p>
<#else>
<#assign pole = [["celkZakl", "Základ"], ["celkSniz", "Základ snížený"], ["osv", "Osvobozeno"], ["celkSniz2", "Základ druhý snížený"]]>
<#list castky as c><#if c?index < pole?size>
<p><label>${pole[c?index][1]}<br><input type="text" name="${pole[c?index][0]}" value="${text(c)?html}"></label></p>
</#if></#list>
</#if>
<p><button type="submit">Odpočíst</button></p>
</form>
</#if>
<p><a href="${it.goBackURI?string?html}">Zpět</a></p>
</body>
</html>
