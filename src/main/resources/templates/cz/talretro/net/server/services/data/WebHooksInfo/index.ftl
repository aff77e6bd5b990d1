<#macro val x><#if x?is_hash && !x?is_string><#list x?keys as k>${k?html}: <@val x[k]!""/><#sep>, </#list><#elseif x?is_boolean>${x?string("ano", "ne")}<#elseif x?is_number>${x?c}<#else>${x?string?html}</#if></#macro>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Web hooky</title>
</head>
<body>
<h1>Web hooky</h1>
<p><a href="/status/web-hooks?local=true">Jen tento server</a></p>
<form method="post" action="/status/web-hooks/control">
<input type="hidden" name="token" value="${csrfToken}">
<p><button type="submit" name="elect" value="true">Zvolit server pro sledování změn</button>
<button type="submit" name="restart" value="true">Restartovat sledování změn</button></p>
</form>
<#list it.list as h>
<h2>${(h.server!"")?html}</h2>
<table>
<tr><th>Načítání změn</th><td>${(h.fetchingChangesExecutorState!"")?html}</td></tr>
<tr><th>Odesílání hooků</th><td>${(h.firingHooksExecutorState!"")?html}</td></tr>
<tr><th>Právě upozorňované firmy</th><td><#list (h.currentlyNotifyingCompanies)![] as x>${x?html}<#sep>, </#list></td></tr>
<tr><th>Naplánované hooky</th><td><#list (h.currentlyScheduledHooks)![] as x>${x?html}<#sep>, </#list></td></tr>
<tr><th>Odesílané hooky</th><td><#list (h.currentlyFiringHooks)![] as x>${x?html}<#sep>, </#list></td></tr>
<tr><th>Sledované firmy</th><td><#list (h.watchedResources)![] as w>${(w.instanceId!"")?html}/${(w.companyId!"")?html}<#sep>, </#list></td></tr>
<#if h.status??>
<#list h.status?keys as k>
<tr><th>${k?html}</th><td><#if h.status[k]??><@val h.status[k]/></#if></td></tr>
</#list>
</#if>
</table>
</#list>
<p><a href="/status">Stav serveru</a></p>
</body>
</html>
