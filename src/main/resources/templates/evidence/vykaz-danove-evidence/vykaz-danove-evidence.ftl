<#-- Tax records statement (virtual evidence; GET shows the form, POST returns the statement).
     Model: it = FakeRAH; chyba, datUctoOd, datUctoDo. -->
<#assign nazev = it.name?remove_beginning("!!!")>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${nazev?html}</title>
</head>
<body>
${naviPath()}
<h1>${nazev?html}</h1>
<#if chyba??><p><strong>${chyba?html}</strong></p></#if>
<form method="post" action="${baseUrl?html}">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>Datum zaúčtování od<br><input type="text" name="datUctoOd" value="${(datUctoOd!"")?html}"></label></p>
<p><label>Datum zaúčtování do<br><input type="text" name="datUctoDo" value="${(datUctoDo!"")?html}"></label></p>
<p><button type="submit">Zobrazit</button></p>
</form>
<p><a href="${it.goBackURI?string?html}">Zpět</a></p>
</body>
</html>
