<#-- Parameter types of a company (GET /c/{id}/parametr-types). Model: it = the company resource; the
     parameters themselves are records of the "parametr" evidence. -->
<#assign base = it.getOwnURI(uriInfo)?string>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Parametry: ${(it.companyName!it.companyId)?html}</title>
</head>
<body>
<h1>Parametry: ${(it.companyName!it.companyId)?html}</h1>
<ul>
<li><a href="${base?html}/parametr">Parametry</a> (<a href="${base?html}/parametr;new">nový parametr</a>)</li>
<li><a href="${base?html}/parametr/properties">Vlastnosti parametru</a></li>
</ul>
<p><a href="${base?html}">Firma</a></p>
</body>
</html>
