<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Vlákno ${(it.thread!"")?html}</title>
</head>
<body>
<h1>Vlákno ${(it.thread!"")?html}</h1>
<table>
<tr><th>Server</th><td>${(it.server!"")?html}</td></tr>
<tr><th>Typ</th><td>${(it.type!"")?html}</td></tr>
<tr><th>Stav</th><td>${(it.state!"")?html}</td></tr>
<tr><th>Adresa</th><td>${(it.remoteAddr!"")?html}</td></tr>
<tr><th>Uživatel</th><td>${(it.user!"")?html}</td></tr>
<tr><th>Požadavek</th><td>${(it.request!"")?html}</td></tr>
<tr><th>Začátek</th><td><#if it.startTime??>${it.startTime?string("d.M.yyyy H:mm")}</#if></td></tr>
<tr><th>Trvání</th><td>${(it.durationAsString!"")?html}</td></tr>
<tr><th>Trvání požadavku</th><td>${(it.requestDurationAsString!"")?html}</td></tr>
</table>
</body>
</html>
