<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Vytvoření správce serveru</title>
</head>
<body>
<h1>Vytvoření správce serveru</h1>
<p>Server zatím nemá žádného uživatele. Zadejte jméno a heslo prvního uživatele, který bude server spravovat.</p>
<p id="chyba"></p>
<form id="first-user" method="post" action="/login-logout/first-user">
<p><label>Uživatelské jméno<br><input type="text" name="username" value="${it.defaultUsername?html}" autofocus></label></p>
<p><label>Heslo<br><input type="password" name="password"></label></p>
<p><label>Heslo znovu<br><input type="password" name="password2"></label></p>
<p><button type="submit">Vytvořit</button></p>
</form>
<script>
document.getElementById("first-user").addEventListener("submit", function (e) {
	e.preventDefault();
	fetch(this.action, { method: "POST", body: new URLSearchParams(new FormData(this)), headers: { "Accept": "application/json" } })
		.then(function (r) { return r.json(); })
		.then(function (o) {
			if (o.success) {
				window.location.href = "/";
			} else {
				document.getElementById("chyba").textContent = o.errors ? o.errors.reason : "Chyba";
			}
		});
});
</script>
</body>
</html>
