<#-- Home page of a company (GET /c/{id} as HTML; also CompanyV2Resource, CompanyV3Resource).
     Model: it = the company resource (AbstractCompanyResource). -->
<#assign base = it.getOwnURI(uriInfo)?string>
<#assign nazev = it.companyName!it.companyId>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${nazev?html}</title>
</head>
<body>
<#if isLogged><p>Přihlášen: <strong>${loggedUser.name?html}</strong> | <a href="/login-logout/logout">Odhlásit</a></p></#if>
<h1>${nazev?html}</h1>
<#if it.companyAccessBlocked><p><strong>Přístup do firmy je zablokován.</strong></p></#if>
<p><a href="${base?html}/evidence-list">Evidence</a> | <a href="${base?html}/app">Aplikace</a> | <a href="${base?html}/zaloha">Záloha</a> | <a href="${base?html}/statistics">Statistika databáze</a> | <a href="${base?html}/changes/control">Sledování změn</a> | <a href="${base?html}/parametr-types">Parametry</a></p>
<h2>Evidence</h2>
<ul>
<#list it.evidenceList.evidenceDescriptors![] as e>
<li><a href="${base?html}/${e.evidencePath?url}">${(e.evidenceName!e.evidencePath)?html}</a></li>
</#list>
</ul>
<p><a href="${base?remove_ending("/" + it.companyId)?html}">Firmy</a></p>
</body>
</html>
