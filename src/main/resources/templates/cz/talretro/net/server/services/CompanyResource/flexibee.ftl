<#-- Application page of a company (GET /c/{id}/app). Model: it = the company resource. -->
<#assign base = it.getOwnURI(uriInfo)?string>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${(it.companyName!it.companyId)?html}</title>
</head>
<body>
<h1>${(it.companyName!it.companyId)?html}</h1>
<ul>
<li><a href="${base?html}/sencha/web">Webová aplikace</a></li>
<li><a href="${base?html}/sencha/mobile">Mobilní aplikace</a></li>
<li><a href="${base?html}/evidence-list">Evidence</a></li>
</ul>
<p><a href="${base?html}">Firma</a></p>
</body>
</html>
