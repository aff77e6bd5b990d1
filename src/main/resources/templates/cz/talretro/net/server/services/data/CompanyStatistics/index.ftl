<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Statistika databáze ${(it.dbName!"")?html}</title>
</head>
<body>
<h1>Statistika databáze ${(it.dbName!"")?html}</h1>
<table>
<tr><th>Verze databáze</th><td>${(it.dbVersion!"")?html}</td></tr>
<tr><th>Velikost databáze</th><td><#if it.db_size??>${sizePretty(it.db_size, 1)}</#if></td></tr>
<tr><th>Velikost příloh</th><td><#if it.blob_size??>${sizePretty(it.blob_size, 1)}</#if></td></tr>
<tr><th>Připojení</th><td>${it.numbackends?c}</td></tr>
<tr><th>Potvrzené / zrušené transakce</th><td>${(it.xact_commit?c)!""} / ${(it.xact_rollback?c)!""}</td></tr>
<tr><th>Bloky z mezipaměti / z disku</th><td>${(it.blks_hit?c)!""} / ${(it.blks_read?c)!""}</td></tr>
<tr><th>Řádky vrácené / načtené</th><td>${(it.tup_returned?c)!""} / ${(it.tup_fetched?c)!""}</td></tr>
<tr><th>Řádky vložené / změněné / smazané</th><td>${(it.tup_inserted?c)!""} / ${(it.tup_updated?c)!""} / ${(it.tup_deleted?c)!""}</td></tr>
</table>
</body>
</html>
