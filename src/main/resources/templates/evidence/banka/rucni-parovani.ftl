<#-- Manual pairing of a payment with documents (…/banka/{id}/rucni-parovani). Model: it = ActionDetail of
     the payment; stav (StavSparovani: uhrady = amount per id of a candidate document on this page of 20),
     pagination, rucniParovaniOk; after a failed POST also zadaneUhrady (entered amounts by id),
     zbytekZauctovat, errorKandidatId, rucniParovaniNeuspesne; passedQuery. The POST reads kandidat_<id>,
     castka_<id>, zbytekZauctovat and the page start from the query. -->
<#assign nazev = it.name?remove_beginning("!!!")>
<#assign zadane = zadaneUhrady!{}>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${nazev?html}: ruční párování</title>
</head>
<body>
${naviPath()}
<h1>${nazev?html}: ruční párování</h1>
<#if rucniParovaniOk!false><p>Platba byla spárována.</p></#if>
<#if rucniParovaniNeuspesne??><p><strong>${rucniParovaniNeuspesne?html}</strong></p></#if>
<form method="post" action="${baseUrl?html}<#if passedQuery?has_content>?${passedQuery?html}</#if>">
<input type="hidden" name="token" value="${csrfToken}">
<table>
<tr><th>Spárovat</th><th>Doklad (ID)</th><th>Částka</th></tr>
<#list stav.uhrady as kandidat, castka>
<#assign kid = kandidat?c>
<tr><td><input type="checkbox" name="kandidat_${kid}" value="true"<#if zadane[kid]??> checked</#if>></td><td><#if (errorKandidatId!-1) == kandidat><strong>${kid}</strong><#else>${kid}</#if></td><td><input type="text" name="castka_${kid}" value="${(zadane[kid])!((castka?string("0.##"))!"")}"></td></tr>
<#else>
<tr><td colspan="3">Žádný doklad k párování</td></tr>
</#list>
</table>
<p><label><input type="checkbox" name="zbytekZauctovat" value="true"<#if zbytekZauctovat!false> checked</#if>> Zbytek zaúčtovat</label></p>
<p><button type="submit">Spárovat</button></p>
</form>
<#if pagination??>
<p><#list [pagination.first, pagination.previous] + pagination.pagination + [pagination.next, pagination.last] as p><#if p.isCurrent><strong>${p.symbol?html}</strong><#elseif p.isActive><a href="${p.url?html}">${p.symbol?html}</a><#else>${p.symbol?html}</#if><#sep> </#list></p>
</#if>
<p><a href="${it.goBackURI?string?html}">Zpět</a></p>
</body>
</html>
