<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Součty</title>
</head>
<body>
<h1>Součty</h1>
<#assign skupiny = it.sumace!>
<#if skupiny?has_content>
<#list skupiny as g>
<h2>${(g.id!g.type!"")?html}</h2>
<#if g.headers?has_content>
<p><#list g.headers as h>${(h.msg!h.id!"")?html}: <#if h.relation>${(h.valKod!h.valNazev!"")?html}<#elseif h.valueSimpleValue && h.value??><#if h.value?is_date>${h.value?string("d.M.yyyy")}<#else>${h.value?string?html}</#if><#elseif h.valueFrom?? || h.valueTo??>${(h.valueFrom!"")?html} – ${(h.valueTo!"")?html}</#if><#sep>; </#list></p>
</#if>
<table>
<#list g.values as v>
<tr><th>${(v.msg!v.id!"")?html}</th><td><#if v.value??>${v.value?string(",##0.00")}</#if><#if v.showMena && v.mena??> ${v.mena?html}</#if></td></tr>
</#list>
</table>
</#list>
<#else>
<p>Tato evidence součty nepodporuje.</p>
</#if>
<p><a href="${baseUrl?remove_ending("/$sum")?html}">Zpět na seznam</a></p>
</body>
</html>
