<#-- Import of a bank statement file. Models: …/banka/nacteni-vypisu (BankaEvidenceResource: it = ActionList,
     bankovniUcetIt = list of the bank accounts, vybranyBankovniUcet) and …/bankovni-ucet/{id}/nacteni-vypisu
     (BankovniUcetEvidenceResource: it = ActionDetail of the account); both: vypisNactenOk, nelzeNacistVypis,
     nacteniVypisuNeuspesne. The POST is multipart (file, bankovniUcet), so the CSRF token goes in the query. -->
<#include "/evidence/i-hodnota.ftl">
<#assign nazev = it.name?remove_beginning("!!!")>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${nazev?html}: načtení výpisu</title>
</head>
<body>
${naviPath()}
<h1>${nazev?html}: načtení výpisu</h1>
<#if vypisNactenOk!false><p>Výpis byl načten.</p></#if>
<#if nelzeNacistVypis??><p><strong>${nelzeNacistVypis?html}</strong></p></#if>
<#if nacteniVypisuNeuspesne??><p><strong>Výpis se nepodařilo načíst.</strong></p><pre>${text(nacteniVypisuNeuspesne)?html}</pre></#if>
<form method="post" enctype="multipart/form-data" action="${baseUrl?html}?token=${csrfToken?url}">
<#if bankovniUcetIt??>
<p><label>Bankovní účet<br>
<select name="bankovniUcet" required>
<#list bankovniUcetIt.list![] as u><option value="${u.id?c}"<#if (vybranyBankovniUcet!-1) == u.id> selected</#if>>${text(u)?html}</option></#list>
</select></label></p>
</#if>
<p><label>Soubor s výpisem<br><input type="file" name="file" required></label></p>
<p><button type="submit">Načíst</button></p>
</form>
<p><a href="${it.goBackURI?string?html}">Zpět</a></p>
</body>
</html>
