<#-- Generating invoices from contracts (…/smlouva/generovani-faktur for all contracts, it = ActionList;
     …/smlouva/{id}/generovani-faktur for one, it = ActionDetail). Model: vygenerovanoFaktur (count after
     the redirect), generovaniFakturResult (after a POST with errors). -->
<#assign nazev = it.name?remove_beginning("!!!")>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${nazev?html}: generování faktur</title>
</head>
<body>
${naviPath()}
<h1>${nazev?html}: generování faktur</h1>
<#if vygenerovanoFaktur??><p>Vygenerováno faktur: ${vygenerovanoFaktur?html}</p></#if>
<#if generovaniFakturResult??>
<#assign r = generovaniFakturResult>
<#if r.ok??><p>${r.ok?html}</p></#if>
<p>Vygenerováno faktur: ${r.vygenerovanoPocet?c}</p>
<ul>
<#list r.errors![] as e><li><strong>${e?html}</strong></li></#list>
</ul>
</#if>
<form method="post" action="${baseUrl?html}">
<input type="hidden" name="token" value="${csrfToken}">
<p><button type="submit">Vygenerovat faktury</button></p>
</form>
<p><a href="${it.goBackURI?string?html}">Zpět</a></p>
</body>
</html>
