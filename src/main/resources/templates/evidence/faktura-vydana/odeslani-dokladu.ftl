<#-- Sending a document by e-mail (…/{id}/odeslani-dokladu; every document evidence). Model: it = ActionDetail
     of the document; vybranyEmailFirmy, kontakty (contact persons), vybranyKontakt, vybranyEmailSobe,
     vybranyDalsiEmail, vybranyPredmet, vybranyObsah, firmaChecked, kontaktniOsobaChecked, dalsiChecked,
     sobeChecked, pdfFileName, isdocxFileName, dalsiPrilohy, odeslaniDokladuOk, odeslaniDokladuNeuspesne. -->
<#include "/evidence/i-hodnota.ftl">
<#assign nazev = it.name?remove_beginning("!!!")>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${nazev?html}: odeslání dokladu</title>
</head>
<body>
${naviPath()}
<h1>${nazev?html}: odeslání dokladu</h1>
<#if odeslaniDokladuOk!false><p>Doklad byl odeslán.</p></#if>
<#if odeslaniDokladuNeuspesne??><p><strong>${odeslaniDokladuNeuspesne?html}</strong></p></#if>
<form method="post" action="${baseUrl?html}">
<input type="hidden" name="token" value="${csrfToken}">
<p><label><input type="checkbox" name="firmaCheck" value="true"<#if firmaChecked!false> checked</#if>> Firma</label>
<input type="text" name="firmaEmail" value="${(vybranyEmailFirmy!"")?html}"></p>
<#if kontakty?has_content>
<p><label><input type="checkbox" name="kontaktniOsobaCheck" value="true"<#if kontaktniOsobaChecked!false> checked</#if>> Kontaktní osoba</label>
<select name="kontaktniOsobaEmail">
<#list kontakty as k><option value="${text(k)?html}"<#if text(k) == (vybranyKontakt!"")> selected</#if>>${text(k)?html}</option></#list>
</select></p>
</#if>
<p><label><input type="checkbox" name="dalsiCheck" value="true"<#if dalsiChecked!false> checked</#if>> Další adresát</label>
<input type="text" name="dalsiEmail" value="${(vybranyDalsiEmail!"")?html}"></p>
<p><label><input type="checkbox" name="sobeCheck" value="true"<#if sobeChecked!false> checked</#if>> Kopie sobě</label>
<input type="text" name="sobeEmail" value="${(vybranyEmailSobe!"")?html}"></p>
<p><label>Předmět<br><input type="text" name="predmet" size="60" value="${(vybranyPredmet!"")?html}"></label></p>
<p><label>Text<br><textarea name="obsah" rows="10" cols="60">${(vybranyObsah!"")?html}</textarea></label></p>
<p>Přílohy:</p>
<ul>
<#if pdfFileName?has_content><li>${pdfFileName?html}</li></#if>
<#if isdocxFileName?has_content><li>${isdocxFileName?html}</li></#if>
<#list dalsiPrilohy![] as p><li>${text(p)?html}</li></#list>
</ul>
<p><button type="submit">Odeslat</button></p>
</form>
<p><a href="${it.goBackURI?string?html}">Zpět</a></p>
</body>
</html>
