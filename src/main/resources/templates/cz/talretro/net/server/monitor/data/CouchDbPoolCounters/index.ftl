<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Spojení do CouchDB</title>
</head>
<body>
<h1>Spojení do CouchDB</h1>
<p>${it.connections?c} / ${it.maxConnections?c}</p>
</body>
</html>
