<#-- Workflows of an evidence or a record (…/workflows, …/{id}/workflows; implicit view).
     Model: it = WorkflowDescriptors. On a record, a process is started by POST
     …/{id}/workflows/{processId}/start. -->
<#assign zaklad = baseUrl?remove_ending("/workflows")>
<#assign naZaznamu = zaklad != it.evidenceResource.listURI.path>
<!DOCTYPE html>
<html lang="${languageCode}">
<head>
<meta charset="utf-8">
<title>Procesy</title>
</head>
<body>
${naviPath()}
<h1>Procesy</h1>
<table>
<tr><th>Proces</th><th>Identifikátor</th><#if naZaznamu><th></th></#if></tr>
<#list it.list![] as w>
<tr><td>${(w.name!w.processId)?html}</td><td>${w.processId?html}</td><#if naZaznamu><td><form method="post" action="${baseUrl?html}/${w.processId?url}/start"><input type="hidden" name="token" value="${csrfToken}"><button type="submit">Spustit</button></form></td></#if></tr>
<#else>
<tr><td colspan="2">Žádný proces</td></tr>
</#list>
</table>
</body>
</html>
