<#-- Cash book (virtual evidence; GET shows the form, POST returns the book). Model: it = FakeRAH; chyba,
     datVystOd, datVystDo, vybranaPokladna, pokladny. The POST reads datVystOd, datVystDo, pokladna, report-lang. -->
<#include "/evidence/i-hodnota.ftl">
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
<p><label>Datum vystavení od<br><input type="text" name="datVystOd" value="${(datVystOd!"")?html}"></label></p>
<p><label>Datum vystavení do<br><input type="text" name="datVystDo" value="${(datVystDo!"")?html}"></label></p>
<p><label>Pokladna<br><select name="pokladna">
<#list pokladny![] as b><option value="${text(b)?html}"<#if text(b) == (vybranaPokladna!"")> selected</#if>>${text(b)?html}</option></#list>
</select></label></p>
<p><label>Jazyk sestavy<br><input type="text" name="report-lang"></label></p>
<p><button type="submit">Zobrazit</button></p>
</form>
<p><a href="${it.goBackURI?string?html}">Zpět</a></p>
</body>
</html>
