<#-- Backup wizard, second step (GET /c/{id}/zaloha?confirm=1). Model: it = the company resource.
     GET /c/{id}/backup sends the backup file. -->
<#assign base = it.getOwnURI(uriInfo)?string>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Záloha firmy ${(it.companyName!it.companyId)?html}</title>
</head>
<body>
<h1>Záloha firmy ${(it.companyName!it.companyId)?html}</h1>
<p><a href="${base?html}/backup" download>Stáhnout zálohu</a></p>
<p><a href="${base?html}">Zpět na firmu</a></p>
</body>
</html>
