<#-- VAT control statement (virtual evidence; GET shows the form, POST returns the XML). Model: it = FakeRAH;
     chyba, staty, vybranyStat, roky, vybranyRok, mesice, ctvrtleti, perioda, vybranyMesic, vybranyCvrtleti,
     czSupported, druhy, vybranyDruh, datumZjisteni, vyzvaOdpovedB, vyzvy, vyzvaOdpoved, cisloJednaciVyzvy.
     The POST joins the period as rok + mesic (two digits) or rok + ctvrtleti. -->
<#include "/evidence/i-hodnota.ftl">
<#assign nazev = it.name?remove_beginning("!!!")>
<#assign mesicVybrany = (vybranyMesic!"")?string>
<#assign ctvrtletiVybrane = (vybranyCvrtleti!"")?string>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${nazev?html}</title>
</head>
<body>
${naviPath()}
<h1>${nazev?html}</h1>
<#if chyba??><p><strong>${chyba?html}</strong></p></#if>
<#if !(czSupported!true)><p><strong>Kontrolní hlášení podle české legislativy není v této firmě k dispozici.</strong></p></#if>
<form method="post" action="${baseUrl?html}">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>Stát<br><select name="stat">
<#list staty![] as s><option value="${text(s)?html}"<#if text(s) == (vybranyStat!"")> selected</#if>>${text(s)?html}</option></#list>
</select></label></p>
<p><label>Rok<br><select name="rok">
<#list roky![] as r><option value="${r?c}"<#if (vybranyRok!-1) == r> selected</#if>>${r?c}</option></#list>
</select></label></p>
<p><label><input type="radio" name="perioda" value="mesic"<#if (perioda!"") == "mesic"> checked</#if>> Měsíc</label>
<select name="mesic">
<#list mesice![] as m><option value="${m?string("00")}"<#if mesicVybrany == m?c || mesicVybrany == m?string("00")> selected</#if>>${m?c}</option></#list>
</select></p>
<p><label><input type="radio" name="perioda" value="ctvrtleti"<#if (perioda!"") != "mesic"> checked</#if>> Čtvrtletí</label>
<select name="ctvrtleti">
<#list ctvrtleti![] as q><option value="Q${q?c}"<#if ctvrtletiVybrane == q?c || ctvrtletiVybrane == "Q" + q?c> selected</#if>>${q?c}.</option></#list>
</select></p>
<p><label>Druh<br><select name="druh">
<#list druhy![] as d><option value="${d?html}"<#if d == (vybranyDruh!"")> selected</#if>>${d?html}</option></#list>
</select></label></p>
<p><label>Dodatečné oproti<br><input type="text" name="dodatecneOproti"></label></p>
<p><label>Datum zjištění<br><input type="text" name="datumZjisteni" value="${(datumZjisteni!"")?html}"></label></p>
<p><label><input type="checkbox" name="vyzvaOdpovedB" value="true"<#if vyzvaOdpovedB!false> checked</#if>> Odpověď na výzvu</label>
<select name="vyzvaOdpoved">
<#list vyzvy![] as v><option value="${v?html}"<#if v == (vyzvaOdpoved!"")> selected</#if>>${v?html}</option></#list>
</select></p>
<p><label>Číslo jednací výzvy<br><input type="text" name="cisloJednaciVyzvy" value="${(cisloJednaciVyzvy!"")?html}"></label></p>
<p><label><input type="checkbox" name="ulozit" value="true"> Uložit</label></p>
<p><button type="submit">Vytvořit</button></p>
</form>
<p><a href="${it.goBackURI?string?html}">Zpět</a></p>
</body>
</html>
