<#macro val x><#if x?is_hash && !x?is_string><#list x?keys as k>${k?html}: <@val x[k]!""/><#sep>, </#list><#elseif x?is_boolean>${x?string("ano", "ne")}<#elseif x?is_number>${x?c}<#else>${x?string?html}</#if></#macro>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Web hooky ${(it.server!"")?html}</title>
</head>
<body>
<h1>Web hooky ${(it.server!"")?html}</h1>
<table>
<tr><th>Načítání změn</th><td>${(it.fetchingChangesExecutorState!"")?html}</td></tr>
<tr><th>Odesílání hooků</th><td>${(it.firingHooksExecutorState!"")?html}</td></tr>
<tr><th>Právě upozorňované firmy</th><td><#list (it.currentlyNotifyingCompanies)![] as x>${x?html}<#sep>, </#list></td></tr>
<tr><th>Naplánované hooky</th><td><#list (it.currentlyScheduledHooks)![] as x>${x?html}<#sep>, </#list></td></tr>
<tr><th>Odesílané hooky</th><td><#list (it.currentlyFiringHooks)![] as x>${x?html}<#sep>, </#list></td></tr>
<tr><th>Sledované firmy</th><td><#list (it.watchedResources)![] as w>${(w.instanceId!"")?html}/${(w.companyId!"")?html}<#sep>, </#list></td></tr>
<#if it.status??>
<#list it.status?keys as k>
<tr><th>${k?html}</th><td><#if it.status[k]??><@val it.status[k]/></#if></td></tr>
</#list>
</#if>
</table>
</body>
</html>
