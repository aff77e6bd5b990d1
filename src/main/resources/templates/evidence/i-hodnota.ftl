<#-- Helpers of the evidence pages. Record values are read as bean properties named by the property
     descriptors (record[propertyName]), as CanShowAtLeastOneMethod does; a Calendar goes through asDate.
     text(v, typ): the value as text, in the form the edit form posts back (WSFromPOST parses dates with the
     locale's short format, which also reads a four-digit year, and numbers without grouping); typ is the
     property type (PropertyDescriptor.PropertyType), "datetime" adds the time. -->
<#function text v typ="">
<#if v?is_boolean><#return v?string("true", "false")>
<#elseif v?is_date_like><#if v?is_datetime || typ == "datetime"><#return v?string("d.M.yyyy H:mm")><#else><#return v?string("d.M.yyyy")></#if>
<#elseif v?is_number><#return v?string("0.##########")>
<#elseif v?is_enumerable><#local s = ""><#list v as x><#local s = s + text(x)><#if x?has_next><#local s = s + ", "></#if></#list><#return s>
<#elseif v?is_hash && (v.timeInMillis)?? && (v.time)??><#return text(asDate(v), typ)>
<#elseif v?is_string><#return v>
<#else><#return "">
</#if>
</#function>
<#-- hodnota: the value for reading (logic values as ano/ne) -->
<#macro hodnota v typ=""><#if v?is_boolean>${v?string("ano", "ne")}<#else>${text(v, typ)?html}</#if></#macro>
