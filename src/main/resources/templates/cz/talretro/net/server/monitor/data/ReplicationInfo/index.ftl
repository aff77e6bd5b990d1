<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Replikace</title>
</head>
<body>
<h1>Replikace</h1>
<table>
<tr><th>Adresa</th><td>${(it.url!"")?html}</td></tr>
<tr><th>Poslední synchronizace</th><td><#if it.lastSyncTime??>${it.lastSyncTime?string("d.M.yyyy H:mm")}</#if></td></tr>
<tr><th>Zpoždění</th><td>${(it.delayAsString!"")?html}</td></tr>
</table>
</body>
</html>
