<#-- Cash payment of an invoice (…/{id}/hotovostni-uhrada). Model: it = ActionDetail of the invoice;
     showDialog, nelzeUhraditFakturu, pokladny and typyPokladnichPohybu (records with id), vybranaPokladna,
     vybranyTypPokladnihoPohybu, vybranaCastka, typyKurzu (FakturaEvidenceResource.TypKurzu), vybranyTypKurzu,
     kurzKoef, kurzMnozstvi, vybraneDatumUhrady; after the payment hotovnostniUhradaOk,
     vygenerovanyPokladniDokladKod, vygenerovanyPokladniDokladUrl. -->
<#include "/evidence/i-hodnota.ftl">
<#assign nazev = it.name?remove_beginning("!!!")>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${nazev?html}: hotovostní úhrada</title>
</head>
<body>
${naviPath()}
<h1>${nazev?html}: hotovostní úhrada</h1>
<#if hotovnostniUhradaOk!false><p>Faktura byla uhrazena pokladním dokladem <#if vygenerovanyPokladniDokladUrl??><a href="${vygenerovanyPokladniDokladUrl?html}">${(vygenerovanyPokladniDokladKod!"")?html}</a><#else>${(vygenerovanyPokladniDokladKod!"")?html}</#if>.</p></#if>
<#if nelzeUhraditFakturu??><p><strong>${nelzeUhraditFakturu?html}</strong></p></#if>
<#if showDialog!false>
<form method="post" action="${baseUrl?html}">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>Pokladna<br><select name="pokladna">
<#list pokladny![] as p><option value="${p.id?c}"<#if (vybranaPokladna!-1) == p.id> selected</#if>>${text(p)?html}</option></#list>
</select></label></p>
<p><label>Typ pokladního pohybu<br><select name="typPokladnihoPohybu">
<#list typyPokladnichPohybu![] as t><option value="${t.id?c}"<#if (vybranyTypPokladnihoPohybu!-1) == t.id> selected</#if>>${text(t)?html}</option></#list>
</select></label></p>
<p><label>Částka<br><input type="text" name="castka" value="${(vybranaCastka!"")?html}"></label></p>
<p><label>Kurz<br><select name="typKurzu">
<#list typyKurzu![] as k><option value="${k.val?html}"<#if k.val == (vybranyTypKurzu!"")> selected</#if>>${k.label?html}</option></#list>
</select></label></p>
<p><label>Vlastní kurz<br><input type="text" name="kurzKoef" value="${(kurzKoef!"")?html}"></label></p>
<p><label>Kurzové množství<br><input type="text" name="kurzMnozstvi" value="${(kurzMnozstvi!"")?html}"></label></p>
<p><label>Datum úhrady<br><input type="text" name="datumUhrady" value="${(vybraneDatumUhrady!"")?html}"></label></p>
<p><button type="submit">Uhradit</button></p>
</form>
</#if>
<p><a href="${it.goBackURI?string?html}">Zpět</a></p>
</body>
</html>
