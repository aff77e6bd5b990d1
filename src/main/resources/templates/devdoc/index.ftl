<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Dokumentace pro vývojáře</title>
</head>
<body>
<h1>Dokumentace pro vývojáře</h1>
<p><a href="/help">Obsah nápovědy</a> | <a href="/">Úvodní stránka</a></p>
</body>
</html>
