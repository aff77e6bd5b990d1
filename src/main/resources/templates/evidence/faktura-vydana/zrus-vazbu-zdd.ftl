<#-- Removal of the link between a tax document and an advance (…/{id}/zrus-vazbu-zdd; the GET removes it).
     Model: it = ActionDetail of the invoice; chyba, smazanaVazba. -->
<#assign nazev = it.name?remove_beginning("!!!")>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${nazev?html}: zrušení vazby na zálohu</title>
</head>
<body>
${naviPath()}
<h1>${nazev?html}: zrušení vazby na zálohu</h1>
<#if chyba??><p><strong>${chyba?html}</strong></p></#if>
<#if smazanaVazba??><p>Vazba ${smazanaVazba?html} byla zrušena.</p></#if>
<p><a href="${it.goBackURI?string?html}">Zpět</a></p>
</body>
</html>
