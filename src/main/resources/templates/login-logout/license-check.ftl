<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Kontrola licence</title>
</head>
<body>
<h1>Kontrola licence</h1>
<#if (currentLicense())??>
<#assign lic = currentLicense()>
<table>
<tr><th>Licence</th><td>${(lic.name!"")?html}</td></tr>
<tr><th>Varianta</th><td>${(lic.variant!"")?html}</td></tr>
<tr><th>Platnost do</th><td><#if lic.validTo??>${lic.validTo.time?string("d.M.yyyy")}</#if></td></tr>
<tr><th>Roční podpora do</th><td><#if lic.warrantyTo??>${lic.warrantyTo.time?string("d.M.yyyy")}</#if></td></tr>
</table>
<#else>
<p>Licenci se nepodařilo načíst.</p>
</#if>
<p><a href="/license">Licence</a> | <a href="/">Pokračovat</a></p>
</body>
</html>
