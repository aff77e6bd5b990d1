<#-- Data: paths (items with name, shortName, url, from the root down) and lang. -->
<#if paths?? && paths?has_content>
<p><a href="/">Úvod</a><#list paths as p><#if p.name??> &gt; <a href="${p.url?html}">${lang("dialogs", p.name)?html}</a></#if></#list></p>
</#if>
