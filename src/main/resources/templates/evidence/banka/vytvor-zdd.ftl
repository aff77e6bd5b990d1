<#-- Creation of tax documents for received advances (…/banka/{id}/vytvor-zdd). Model: it = ActionDetail of
     the payment; chyba; before the POST: clenDphs and zalohy (the VAT classifications offered and the
     advances they concern), prenasetCisDosle (present when the advances carry a received-document number);
     after the POST: generovanoMsg, kodZdd, vygenerovaneZDDUrl. The POST reads zalohaACleneni (one value per
     advance) and prenasetCisDosle. -->
<#include "/evidence/i-hodnota.ftl">
<#assign nazev = it.name?remove_beginning("!!!")>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${nazev?html}: daňový doklad k záloze</title>
</head>
<body>
${naviPath()}
<h1>${nazev?html}: daňový doklad k záloze</h1>
<#if chyba??><p><strong>${chyba?html}</strong></p></#if>
<#if generovanoMsg??>
<p>${generovanoMsg?html}<#if vygenerovaneZDDUrl??><a href="${vygenerovaneZDDUrl?html}">${(kodZdd!"Daňové doklady")?html}</a></#if></p>
<#elseif zalohy?? || prenasetCisDosle??>
<form method="post" action="${baseUrl?html}">
<input type="hidden" name="token" value="${csrfToken}">
<#if zalohy??>
<table>
<tr><th>Záloha</th><th>Členění DPH</th></tr>
<#list zalohy as z>
<tr><td>${text(z)?html}</td><td><select name="zalohaACleneni"><#list clenDphs![] as c><option value="${text(c)?html}">${text(c)?html}</option></#list></select></td></tr>
</#list>
</table>
</#if>
<#if prenasetCisDosle??><p><label><input type="checkbox" name="prenasetCisDosle" value="true"<#if prenasetCisDosle> checked</#if>> Přenést číslo došlé</label></p></#if>
<p><button type="submit">Vytvořit</button></p>
</form>
</#if>
<p><a href="${it.goBackURI?string?html}">Zpět</a></p>
</body>
</html>
