<#-- Backup wizard, first step (GET /c/{id}/zaloha). Model: it = the company resource.
     "?confirm=1" shows the second step. -->
<#assign base = it.getOwnURI(uriInfo)?string>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Záloha firmy ${(it.companyName!it.companyId)?html}</title>
</head>
<body>
<h1>Záloha firmy ${(it.companyName!it.companyId)?html}</h1>
<p>Záloha obsahuje celou databázi firmy (${it.companyId?html}). Vytvoření může chvíli trvat.</p>
<form method="get" action="${base?html}/zaloha">
<input type="hidden" name="confirm" value="1">
<p><button type="submit">Pokračovat</button> <a href="${base?html}">Zpět</a></p>
</form>
</body>
</html>
