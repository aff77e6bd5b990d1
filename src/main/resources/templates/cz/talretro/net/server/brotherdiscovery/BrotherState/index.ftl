<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Server ${(it.host!"")?html}</title>
</head>
<body>
<h1>Server ${(it.host!"")?html}</h1>
<table>
<tr><th>Stav</th><td>${(it.state!"")?html}</td></tr>
<tr><th>Verze dat</th><td>${it.lastVersion?c}</td></tr>
<tr><th>Poslední změna</th><td><#if it.lastUpdate??>${it.lastUpdate?string("d.M.yyyy H:mm")}</#if></td></tr>
<tr><th>Tento server</th><td>${it.itsMyself?string("ano", "ne")}</td></tr>
</table>
</body>
</html>
