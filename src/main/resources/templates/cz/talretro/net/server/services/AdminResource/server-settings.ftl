<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Nastavení serveru</title>
</head>
<body>
<p><a href="/admin">${it.name?remove_beginning("!!!")?html}</a></p>
<h1>Nastavení serveru</h1>
<p>Každé nastavení se ukládá samostatně. Současné hodnoty jsou v <a href="/setting">nastavení serveru</a>. Změna portu a naslouchání se projeví po restartu serveru.</p>
<form method="post" action="/setting">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>Port (PORT)<br><input type="number" name="PORT" min="1" max="65535"></label>
<button type="submit">Uložit</button></p>
</form>
<#list [
	["LISTEN_PUBLIC", "Přijímat spojení z jiných počítačů"],
	["SUPPORT_JDBC", "Povolit přímé připojení k databázi"],
	["SUPPORT_MZDY", "Podpora mezd"],
	["SHOW_REGISTRATION_EMAIL_PROMPT", "Vyžádat registrační e-mail"]
] as v>
<form method="post" action="/setting">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>${v[1]} (${v[0]})<br>
<select name="${v[0]}"><option value="false">ne</option><option value="true">ano</option></select></label>
<button type="submit">Uložit</button></p>
</form>
</#list>
<#list [
	["ACCESS_CONTROL_ALLOW_ORIGIN", "Povolené zdroje pro CORS (Access-Control-Allow-Origin)"],
	["WEB_THEME", "Vzhled webového rozhraní"],
	["CLOUD_OVERRIDE_DIR", "Adresář s upravenými šablonami"]
] as v>
<form method="post" action="/setting">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>${v[1]} (${v[0]})<br><input type="text" name="${v[0]}" size="60"></label>
<button type="submit">Uložit</button></p>
</form>
</#list>
<h2>Logování</h2>
<form method="post" action="/admin/logging">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>Konfigurační soubor log4j2 (adresa místního souboru, např. file:///etc/log4j2.xml)<br><input type="text" name="configurationFile" size="60"></label>
<button type="submit">Načíst</button></p>
</form>
</body>
</html>
