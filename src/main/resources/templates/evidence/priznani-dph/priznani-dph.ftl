<#-- VAT return (virtual evidence; GET shows the form, POST returns the return as PDF or XML). Model:
     it = FakeRAH; chyba, slovenskaLegislativa, roky, vybranyRok, mesice, ctvrtleti, perioda, vybranyMesic,
     vybranyCvrtleti, vybranyKoeficient, vybranyVyporadaciKoeficient, vybranaZmenaOdpoctu, reporty,
     vybranyVystup, vybranyFormat. The POST reads perioda ("mesic" or "ctvrtleti"), mesic (1-12) or
     ctvrtleti (Q1-Q4), and the other fields of PriznaniDphEvidenceResource.htmlPost. -->
<#assign nazev = it.name?remove_beginning("!!!")>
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
<form method="post" action="${baseUrl?html}">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>Rok<br><select name="rok">
<#list roky![] as r><option value="${r?c}"<#if (vybranyRok!-1) == r> selected</#if>>${r?c}</option></#list>
</select></label></p>
<p><label><input type="radio" name="perioda" value="mesic"<#if (perioda!"") == "mesic"> checked</#if>> Měsíc</label>
<select name="mesic">
<#list mesice![] as m><option value="${m?c}"<#if (vybranyMesic!-1)?string == m?c> selected</#if>>${m?c}</option></#list>
</select></p>
<p><label><input type="radio" name="perioda" value="ctvrtleti"<#if (perioda!"ctvrtleti") != "mesic"> checked</#if>> Čtvrtletí</label>
<select name="ctvrtleti">
<#list ctvrtleti![] as q><option value="Q${q?c}"<#if ctvrtletiVybrane == q?c || ctvrtletiVybrane == "Q" + q?c> selected</#if>>${q?c}.</option></#list>
</select></p>
<p><label>Koeficient<br><input type="text" name="koeficient" value="${(vybranyKoeficient!"")?html}"></label></p>
<p><label>Vypořádací koeficient<br><input type="text" name="vyporadaciKoeficient" value="${(vybranyVyporadaciKoeficient!"")?html}"></label></p>
<p><label>Změna odpočtu<br><input type="text" name="zmenaOdpoctu" value="${(vybranaZmenaOdpoctu!"")?html}"></label></p>
<p><label>Kód zdaňovacího období<br><input type="text" name="kodZdanObd"></label> (<a href="${baseUrl?html}/kod-zdanovaciho-obdobi?rok=${(vybranyRok!"")?string?url}&amp;mesic=<#if (perioda!"") == "mesic">${(vybranyMesic!"")?string?url}<#else>${ctvrtletiVybrane?url}</#if>">zjistit</a>)</p>
<p><label>Druh přiznání<br><input type="text" name="druh"></label></p>
<p><label>Dodatečné oproti<br><input type="text" name="dodatecneOproti"></label></p>
<p><label>Datum zjištění<br><input type="text" name="datumZjisteni"></label></p>
<p><label>Důvody pro dodatečné přiznání<br><textarea name="duvodyProDodatecne" rows="3" cols="60"></textarea></label></p>
<p><label>Stát<br><input type="text" name="stat"></label></p>
<#if slovenskaLegislativa!false>
<p><label>Daň k úhradě<br><input type="text" name="danKUhrade" value="0"></label></p>
<p><label><input type="checkbox" name="splneniPodminek" value="true"> Splnění podmínek</label></p>
</#if>
<p><label>Sestava<br><select name="vystup">
<#list reporty![] as r><option value="${r.reportId?html}"<#if r.reportId == (vybranyVystup!"")> selected</#if>>${(r.reportName!r.reportId)?html}</option></#list>
</select></label></p>
<p>Formát: <label><input type="radio" name="format" value="pdf"<#if (vybranyFormat!"pdf") != "xml"> checked</#if>> PDF</label> <label><input type="radio" name="format" value="xml"<#if (vybranyFormat!"") == "xml"> checked</#if>> XML</label></p>
<p><label><input type="checkbox" name="ulozit" value="true"> Uložit</label></p>
<p><button type="submit">Vytvořit</button></p>
</form>
<p><a href="${it.goBackURI?string?html}">Zpět</a></p>
</body>
</html>
