<#-- Automatic pairing of payments (…/banka[/{filter}]/automaticke-parovani). Model: it = ActionList,
     automatickeParovaniOk, automatickeParovaniNeuspesne, passedQuery. The POST reads mod, obdobi,
     ignorovat-rozdil-castka and zauctovat-rozdil from the query string, so the form sends its filled
     fields there. -->
<#assign nazev = it.name?remove_beginning("!!!")>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${nazev?html}: automatické párování</title>
</head>
<body>
${naviPath()}
<h1>${nazev?html}: automatické párování</h1>
<#if automatickeParovaniOk!false><p>Párování proběhlo.</p></#if>
<#if automatickeParovaniNeuspesne??><p><strong>${automatickeParovaniNeuspesne?html}</strong></p></#if>
<form method="post" action="${baseUrl?html}" onsubmit="this.action = '${baseUrl?js_string?html}?' + new URLSearchParams(Array.from(new FormData(this)).filter(function (p) { return p[1] !== ''; }));">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>Režim párování<br><input type="text" name="mod"></label></p>
<p><label>Období<br><input type="text" name="obdobi"></label></p>
<p><label>Ignorovat rozdíl do částky<br><input type="text" name="ignorovat-rozdil-castka"></label></p>
<p><label>Zaúčtovat rozdíl<br><input type="text" name="zauctovat-rozdil"></label></p>
<p><button type="submit">Spárovat</button></p>
</form>
<p><a href="${it.goBackURI?string?html}">Zpět</a></p>
</body>
</html>
