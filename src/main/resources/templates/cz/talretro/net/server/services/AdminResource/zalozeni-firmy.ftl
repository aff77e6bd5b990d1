<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Založení firmy</title>
</head>
<body>
<p><a href="/admin">${it.name?remove_beginning("!!!")?html}</a></p>
<h1>Založení firmy</h1>
<#if chyba?? && chyba?has_content>
<p><strong>${chyba?html}</strong></p>
</#if>
<form method="post" action="/admin/zalozeni-firmy">
<input type="hidden" name="token" value="${csrfToken}">
<p><label>Název firmy<br><input type="text" name="name" maxlength="${maxlenNazev?c}" size="60" value="${(vybranyNazev!"")?html}" required></label></p>
<p><label>IČO<br><input type="text" name="ic" maxlength="${maxlenIc?c}" value="${(vybraneIc!"")?html}"></label></p>
<p><label>DIČ<br><input type="text" name="vatid" maxlength="${maxlenDic?c}" value="${(vybraneVatid!"")?html}"></label></p>
<p><label>Stát<br>
<select name="country">
<#list it.staty as stat>
<#if stat.isSupported(it.licenseHelper)>
<option value="${stat.kod?html}"<#if (vybranyStat!"") == stat.kod> selected</#if>>${stat.nazev?html}</option>
</#if>
</#list>
</select></label></p>
<p><label>Typ organizace<br>
<select name="org-type">
<#list it.staty as stat>
<#if stat.isSupported(it.licenseHelper) && stat.getDostupneOrg(it.licenseHelper)?has_content>
<optgroup label="${stat.nazev?html}">
<#list stat.getDostupneOrg(it.licenseHelper) as typ>
<option value="${typ.uniqueCode?html}"<#if (vybranyStat!"") == stat.kod && (vybranyTypOrg!"") == typ.uniqueCode> selected</#if>>${typ.nazev?html}</option>
</#list>
</optgroup>
</#if>
</#list>
</select></label></p>
<p><label><input type="checkbox" name="use-demo" value="true"> Naplnit ukázkovými daty</label></p>
<p><button type="submit">Založit</button></p>
</form>
</body>
</html>
