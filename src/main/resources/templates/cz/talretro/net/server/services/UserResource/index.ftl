<#assign u = it.user>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${u.username?html}</title>
</head>
<body>
${naviPath()}
<h1>${u.username?html}</h1>
<table>
<tr><th>Jméno</th><td>${(u.fullName!"")?html}</td></tr>
<tr><th>Typ uživatele</th><td>${(u.userType!"")?html}</td></tr>
<tr><th>Založen</th><td><#if u.createDt??>${u.createDt?string("d.M.yyyy")}</#if></td></tr>
<tr><th>Poslední přihlášení</th><td><#if u.lastLoginDate??>${u.lastLoginDate?string("d.M.yyyy")}</#if></td></tr>
<tr><th>Poslední přístup přes API</th><td><#if u.lastApiDate??>${u.lastApiDate?string("d.M.yyyy")}</#if></td></tr>
<tr><th>Dvoufázové ověření</th><td>${u.twoPhaseAuthEnabledForUser?string("zapnuto", "vypnuto")}</td></tr>
<tr><th>Zakládat firmy</th><td>${u.createCompany?string("ano", "ne")}</td></tr>
<tr><th>Mazat firmy</th><td>${u.deleteCompany?string("ano", "ne")}</td></tr>
<tr><th>Zakládat uživatele</th><td>${u.createUser?string("ano", "ne")}</td></tr>
<tr><th>Měnit hesla</th><td>${u.changePassword?string("ano", "ne")}</td></tr>
<tr><th>Přidělovat oprávnění</th><td>${u.grantPermission?string("ano", "ne")}</td></tr>
<tr><th>Spravovat všechny firmy</th><td>${u.manageAll?string("ano", "ne")}</td></tr>
<tr><th>Spravovat licence</th><td>${u.licenseMgmt?string("ano", "ne")}</td></tr>
</table>
<h2>Úprava</h2>
<form method="post" action="/u/${u.username?url}">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>Jméno<br><input type="text" name="givenName" value="${(u.givenName!"")?html}"></label></p>
<p><label>Příjmení<br><input type="text" name="familyName" value="${(u.familyName!"")?html}"></label></p>
<p><label>E-mail<br><input type="email" name="email" value="${(u.email!"")?html}"></label></p>
<p><label>Mobil<br><input type="text" name="mobile" value="${(u.mobile!"")?html}"></label></p>
<#if u.userType?? && u.userType?string != "REST_API_INACTIVE">
<p><label>Typ uživatele<br>
<select name="userType">
<#list ["AUTOMATIC", "NORMAL", "READ_ONLY", "REST_API"] as t><option value="${t}"<#if u.userType?string == t> selected</#if>>${t}</option></#list>
</select></label></p>
</#if>
<p><label>Přístup k REST API<br>
<select name="apiAccessEnabled"><option value="false">ne</option><option value="true"<#if u.apiAccessEnabled> selected</#if>>ano</option></select></label></p>
<p><label>Blokován<br>
<select name="blocked"><option value="false">ne</option><option value="true"<#if u.blocked> selected</#if>>ano</option></select></label></p>
<p><label>Důvod blokování<br><input type="text" name="blockedText" value="${(u.blockedText!"")?html}" size="60"></label></p>
<p><button type="submit">Uložit</button></p>
</form>
<p><a href="/a/${u.username?url}">Přístupy do firem</a> | <a href="/u">Uživatelé</a></p>
</body>
</html>
