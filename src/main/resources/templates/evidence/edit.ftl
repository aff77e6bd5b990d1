<#-- Edit and create form of a record. Model: it = ActionDetail (";edit") or ActionList (";new",
     ";copy=id"); it.isEdit / it.isCreate. Field names are the property names, as WSFromPOST reads
     them: "<name>-hadValue" marks a field that had a value (so that clearing it is sent), and
     "<name>-present" marks a logic field (so that an unticked box is sent as false). The form
     posts to the detail (update) or to the list (create); errors come back in it.editHandler.
     EvidenceType.getEditTemplate() names "/evidence/<path>/edit", which the code uses without a
     fallback to this file. -->
<#include "/evidence/i-hodnota.ftl">
<#assign eh = it.editHandler>
<#assign o = eh.object>
<#assign nazev = it.name?remove_beginning("!!!")>
<#assign cil = it.getOwnURI(uriInfo)?string>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>${nazev?html}<#if it.isCreate>: nový záznam<#else>: úprava</#if></title>
</head>
<body>
${naviPath()}
<h1>${nazev?html}<#if it.isCreate>: nový záznam<#else>: úprava</#if></h1>
<#if eh.hasError>
<ul>
<#list eh.errors as e><li><#if e.for??>${e.for?html}: </#if>${(e.message!"")?html}</li></#list>
</ul>
</#if>
<form method="post" action="${cil?html}">
<input type="hidden" name="token" value="${csrfToken}">
<table>
<#list eh.properties as pd>
<#assign n = pd.propertyName>
<#assign puvodni = (o[n])!"">
<#assign typ = (pd.type?string)!"">
<#assign zadano = eh.getValue(n)!text(puvodni, typ)>
<#-- a foreign key is sent as the id of the record it points to -->
<#if pd.fkEvidenceType?? && puvodni?is_hash && (puvodni.id)??><#assign zadano = eh.getValue(n)!puvodni.id?c></#if>
<tr><th><label for="f-${n?html}">${n?html}</label></th><td>
<#assign readOnly = ((pd.isWritable)?? && !pd.isWritable) || puvodni?is_enumerable>
<#if readOnly>
<@hodnota v=puvodni typ=typ/>
<#elseif typ == "logic">
<input type="hidden" name="${n?html}-present" value="true">
<input type="checkbox" id="f-${n?html}" name="${n?html}" value="true"<#if zadano == "true"> checked</#if>>
<#elseif typ == "select">
<select id="f-${n?html}" name="${n?html}">
<option value=""></option>
<#list eh.getLokCisPossibleValues(n)![] as h><option value="${h.key?html}"<#if h.key == zadano> selected</#if>>${(h.name!h.key)?html}</option></#list>
</select>
<#elseif pd.fkEvidenceType?? && eh.getUseInlineList(n)>
<select id="f-${n?html}" name="${n?html}">
<option value=""></option>
<#list eh.getInlineList(n)![] as h><option value="${h.id?c}"<#if h.id?c == zadano> selected</#if>>${text(h)?html}</option></#list>
</select>
<#else>
<input type="text" id="f-${n?html}" name="${n?html}" value="${zadano?html}">
</#if>
<#if !readOnly && text(puvodni)?has_content><input type="hidden" name="${n?html}-hadValue" value="true"></#if>
<#list eh.getErrorsFor(n)![] as e><br><strong>${(e.message!"")?html}</strong></#list>
<#list eh.getWarningsFor(n)![] as e><br><em>${(e.message!"")?html}</em></#list>
</td></tr>
</#list>
</table>
<p><button type="submit">Uložit</button> <a href="${eh.goBackURI?string?html}">Zpět</a></p>
</form>
</body>
</html>
