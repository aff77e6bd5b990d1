<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Nastavení přihlašování</title>
</head>
<body>
<p><a href="/admin">${it.name?remove_beginning("!!!")?html}</a></p>
<h1>Nastavení přihlašování</h1>
<p>Každé nastavení se ukládá samostatně. Současné hodnoty jsou v <a href="/setting">nastavení serveru</a>.</p>
<form method="post" action="/setting">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>Způsob přihlašování (AUTHN_TYPE)<br>
<select name="AUTHN_TYPE">
<#list licenseHelper.authnTypesEnabled as t>
<option value="${t}">${t}</option>
</#list>
</select></label>
<button type="submit">Uložit</button></p>
</form>
<#list [
	["OTP_REQUIRE", "Vyžadovat dvoufázové ověření"],
	["WEB_DISABLE_HTML_LOGIN", "Zakázat přihlášení jménem a heslem ve webovém rozhraní"]
] as v>
<form method="post" action="/setting">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>${v[1]} (${v[0]})<br>
<select name="${v[0]}"><option value="false">ne</option><option value="true">ano</option></select></label>
<button type="submit">Uložit</button></p>
</form>
</#list>
<form method="post" action="/setting">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>Odhlášení na jiném zařízení při novém přihlášení (REMOTE_LOGOUT_MODE)<br>
<select name="REMOTE_LOGOUT_MODE"><option value="OBSOLETE">zeptat se uživatele</option><option value="LOGOUT">odhlásit ihned</option></select></label>
<button type="submit">Uložit</button></p>
</form>
<#list [
	["SSO_LOGIN_URL", "Adresa přihlášení u poskytovatele identity"],
	["SSO_LOGOUT_URL", "Adresa odhlášení u poskytovatele identity"],
	["SSO_CHNG_PASSWD_URL", "Adresa změny hesla u poskytovatele identity"],
	["SSO_SERVICE_PROVIDER_ID", "Identifikátor poskytovatele služby (SAML)"],
	["SSO_CERT_FINGERPRINT", "Otisk certifikátu poskytovatele identity (SAML)"]
] as v>
<form method="post" action="/setting">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>${v[1]} (${v[0]})<br><input type="text" name="${v[0]}" size="60"></label>
<button type="submit">Uložit</button></p>
</form>
</#list>
</body>
</html>
