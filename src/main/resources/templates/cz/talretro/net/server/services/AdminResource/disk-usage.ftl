<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Využití disku</title>
</head>
<body>
<p><a href="/admin">${it.name?remove_beginning("!!!")?html}</a></p>
<h1>Využití disku</h1>
<table>
<tr><th>Firma</th><th>Databáze</th><th>Stav</th><th>Velikost</th></tr>
<#list companiesExtended() as c>
<tr><td><a href="/c/${c.dbNazev?url}">${(c.nazev!"")?html}</a></td><td>${c.dbNazev?html}</td><td>${(c.stav!"")?html}</td><td><#if (c.size)??>${sizePretty(c.size, 1)}</#if></td></tr>
</#list>
</table>
</body>
</html>
