<#-- Online download of bank statements (…/banka/nacteni-vypisu-online). Model: it = ActionList;
     vysledekOnlineNacitani = the result text after the POST. -->
<#assign nazev = it.name?remove_beginning("!!!")>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${nazev?html}: načtení výpisů online</title>
</head>
<body>
${naviPath()}
<h1>${nazev?html}: načtení výpisů online</h1>
<#if vysledekOnlineNacitani??><pre>${vysledekOnlineNacitani?html}</pre></#if>
<form method="post" action="${baseUrl?html}">
<input type="hidden" name="token" value="${csrfToken}">
<p><button type="submit">Načíst výpisy</button></p>
</form>
<p><a href="${it.goBackURI?string?html}">Zpět</a></p>
</body>
</html>
