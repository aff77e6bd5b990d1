<?xml version="1.0" encoding="UTF-8"?>
<#-- OpenSearch description of an evidence (GET …/{evidence}/opensearch). Model: it = EvidenceResource.
     The list reads its full-text query from "q". -->
<#assign nazev = it.name?remove_beginning("!!!")>
<#assign listUrl = it.listURI?string>
<OpenSearchDescription xmlns="http://a9.com/-/spec/opensearch/1.1/">
<ShortName>${nazev?truncate_c(16, "")?xml}</ShortName>
<Description>${nazev?xml}</Description>
<InputEncoding>UTF-8</InputEncoding>
<Url type="text/html" template="${listUrl?xml}?q={searchTerms}"/>
<Url type="application/json" template="${listUrl?xml}.json?q={searchTerms}"/>
<Url type="application/xml" template="${listUrl?xml}.xml?q={searchTerms}"/>
</OpenSearchDescription>
