<#-- Implicit view of the CardDAV contacts of a user (/u/{user}/contacts). Model: it = ContactsResource;
     its WebDAV list holds the companies the user sees, "/{company}" redirects to the address book. -->
<#assign base = it.getOwnURI(uriInfo)?string>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${it.name?remove_beginning("!!!")?html}</title>
</head>
<body>
${naviPath()}
<h1>${it.name?remove_beginning("!!!")?html}</h1>
<p>Adresa pro CardDAV: <code>${base?html}</code></p>
<table>
<tr><th>Firma</th><th>Adresář</th></tr>
<#list it.webDavList as c>
<tr><td>${(c.nazev!"")?html}</td><td><a href="/c/${c.kod?url}/adresar">/c/${c.kod?html}/adresar</a></td></tr>
<#else>
<tr><td colspan="2">Žádná firma</td></tr>
</#list>
</table>
</body>
</html>
