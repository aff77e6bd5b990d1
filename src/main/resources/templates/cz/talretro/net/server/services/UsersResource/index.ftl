<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${it.name?remove_beginning("!!!")?html}</title>
</head>
<body>
${naviPath()}
<h1>${it.name?remove_beginning("!!!")?html}</h1>
<table>
<tr><th>Uživatel</th><th>Jméno</th><th>E-mail</th><th>Typ</th><th>Blokován</th><th>Poslední přihlášení</th></tr>
<#list it.list as u>
<tr><td><a href="/u/${u.username?url}">${u.username?html}</a></td><td>${(u.fullName!"")?html}</td><td>${(u.email!"")?html}</td><td>${(u.userType!"")?html}</td><td>${u.blocked?string("ano", "ne")}</td><td><#if u.lastLoginDate??>${u.lastLoginDate?string("d.M.yyyy")}</#if></td></tr>
<#else>
<tr><td colspan="6">Žádný uživatel</td></tr>
</#list>
</table>
<p><a href="/u">Uživatelé</a> | <a href="/u-deleted">Smazaní uživatelé</a> | <a href="/u-system">Systémoví uživatelé</a> | <a href="/a">Přístupy do firem</a></p>
<h2>Nový uživatel</h2>
<#-- The server reads the new user from the query string, so the form sends its filled fields there. -->
<form method="post" action="/u" onsubmit="this.action = '/u?' + new URLSearchParams(Array.from(new FormData(this)).filter(function (p) { return p[1] !== ''; }));">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>Uživatelské jméno<br><input type="text" name="jmeno" required></label></p>
<p><label>Heslo<br><input type="password" name="heslo"></label></p>
<p><label>Jméno<br><input type="text" name="given_name"></label></p>
<p><label>Příjmení<br><input type="text" name="family_name"></label></p>
<p><label>E-mail<br><input type="email" name="email"></label></p>
<p><label>Mobil<br><input type="text" name="mobile"></label></p>
<p><label>Typ uživatele<br>
<select name="userType">
<option value=""></option>
<#list ["AUTOMATIC", "NORMAL", "READ_ONLY", "REST_API"] as t><option value="${t}">${t}</option></#list>
</select></label></p>
<p>Oprávnění:<br>
<label><input type="checkbox" name="create_company" value="true"> zakládat firmy</label><br>
<label><input type="checkbox" name="delete_company" value="true"> mazat firmy</label><br>
<label><input type="checkbox" name="create_user" value="true"> zakládat uživatele</label><br>
<label><input type="checkbox" name="change_password" value="true"> měnit hesla</label><br>
<label><input type="checkbox" name="grant_permission" value="true"> přidělovat oprávnění</label><br>
<label><input type="checkbox" name="manage_all" value="true"> spravovat všechny firmy</label><br>
<label><input type="checkbox" name="license_mgmt" value="true"> spravovat licence</label><br>
<label><input type="checkbox" name="api_access_enabled" value="true"> přístup k REST API</label></p>
<p><button type="submit">Vytvořit</button></p>
</form>
<p><a href="/admin">Administrace</a></p>
</body>
</html>
