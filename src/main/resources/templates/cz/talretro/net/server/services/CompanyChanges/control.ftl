<#-- Control page of the changes API (GET /c/{id}/changes/control; the form posts action=enable|disable).
     Model: it = CompanyChanges; it.pageInfo: action (the toggle now offered), success, message. -->
<#assign info = it.pageInfo>
<#assign base = it.getOwnURI(uriInfo)?string>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Sledování změn</title>
</head>
<body>
${naviPath()}
<h1>Sledování změn</h1>
<#if info.message??><p><#if info.success>${info.message?html}<#else><strong>${info.message?html}</strong></#if></p></#if>
<p>Sledování změn je <#if info.action == "disable">zapnuto<#else>vypnuto</#if>.</p>
<form method="post" action="${base?html}/control">
<input type="hidden" name="token" value="${csrfToken}">
<input type="hidden" name="action" value="${info.action?html}">
<p><button type="submit"><#if info.action == "disable">Vypnout<#else>Zapnout</#if></button></p>
</form>
<p><a href="${base?html}.xml">Změny (XML)</a> | <a href="${base?html}.json">Změny (JSON)</a> | <a href="${base?html}/status.xml">Stav</a></p>
</body>
</html>
