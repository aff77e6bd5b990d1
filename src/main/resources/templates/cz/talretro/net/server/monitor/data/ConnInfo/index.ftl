<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Databázové spojení</title>
</head>
<body>
<h1>Databázové spojení</h1>
<table>
<tr><th>Adresa</th><td>${(it.url!"")?html}</td></tr>
<tr><th>Uživatel</th><td>${(it.user!"")?html}</td></tr>
<tr><th>Otevřeno</th><td><#if it.startTime??>${it.startTime?string("d.M.yyyy H:mm")}</#if></td></tr>
<tr><th>Stáří</th><td>${(it.ageAsString!"")?html}</td></tr>
</table>
</body>
</html>
