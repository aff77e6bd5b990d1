<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${(it.title)!"Nápověda"}</title>
</head>
<body>
<p><a href="/help">Obsah nápovědy</a></p>
${(it.content)!}
</body>
</html>
