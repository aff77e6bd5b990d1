<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Vlákna serveru</title>
</head>
<body>
<h1>Vlákna serveru</h1>
<table>
<tr><th>Vlákna (min / max)</th><td>${it.threads?c} (${it.minThreads?c} / ${it.maxThreads?c})</td></tr>
<tr><th>Volná vlákna</th><td>${it.idleThreads?c}</td></tr>
<tr><th>Fronta (max)</th><td>${it.queueSize?c} (${it.maxQueued?c})</td></tr>
<tr><th>Vlákna pro databázová spojení (max)</th><td>${it.jdbcThreads?c} (${it.jdbcThreadsMax?c})</td></tr>
</table>
</body>
</html>
