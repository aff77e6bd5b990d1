<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Stav serveru</title>
</head>
<body>
<h1>Stav serveru</h1>
<table>
<tr><th>Verze</th><td>${(it.version!"")?html}</td></tr>
<tr><th>Spuštěn</th><td><#if it.startupTime??>${it.startupTime?string("d.M.yyyy H:mm")}</#if></td></tr>
<tr><th>Aplikační server běží</th><td>${it.appServerRunning?string("ano", "ne")}</td></tr>
<tr><th>Licence</th><td>${(it.licenseName!"")?html}</td></tr>
<tr><th>Způsob licencování</th><td>${(it.licencingMethod!"")?html}</td></tr>
<tr><th>Přihlášení uživatelé (čtení / zápis)</th><td>${it.loggedUser?c} (${it.loggedUserRO?c} / ${it.loggedUserRW?c})</td></tr>
<tr><th>Relace (čtení / zápis)</th><td>${it.sessions?c} (${it.sessionsRO?c} / ${it.sessionsRW?c})</td></tr>
<tr><th>Přijato / odesláno</th><td>${sizePretty(it.bytesRead, 1)} / ${sizePretty(it.bytesWritten, 1)}</td></tr>
<tr><th>Paměť (použito / halda)</th><td>${sizePretty(it.memoryUsed, 1)} / ${sizePretty(it.memoryHeap, 1)}</td></tr>
<tr><th>Zatížení systému</th><td>${it.systemLoad}</td></tr>
<tr><th>Čas garbage collectoru</th><td>${it.totalGcTime?c} ms</td></tr>
<tr><th>Java</th><td>${(it.javaVersion!"")?html}</td></tr>
<tr><th>Operační systém</th><td>${(it.operatingSystem!"")?html}</td></tr>
<tr><th>Verze centrální databáze</th><td>${(it.centralServerDatabaseVersion!"")?html}</td></tr>
<tr><th>Priorita sledování změn</th><td>${it.watcherPriority?c}</td></tr>
<tr><th>Identifikátor serveru</th><td>${(it.UUID!"")?html}</td></tr>
</table>
<p><a href="/status/session">Přihlášení uživatelé</a> | <a href="/status/user">Otevřené firmy</a> | <a href="/status/connection">Připojení</a> | <a href="/status/thread-pool">Vlákna</a> | <a href="/status/conn-pool">Databázová spojení</a> | <a href="/status/web-hooks">Web hooky</a></p>
</body>
</html>
