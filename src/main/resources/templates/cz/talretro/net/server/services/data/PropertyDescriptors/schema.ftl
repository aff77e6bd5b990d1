<?xml version="1.0" encoding="UTF-8"?>
<#-- XML Schema of the XML export or import of an evidence (…/schema-export, …/schema-import).
     Model (EvidenceResource.getXmlSchema): props = PropertyDescriptorsTree (identifier = element name of
     the evidence, descriptors = its properties, children = nested evidences), isForImport, idPattern,
     extIdPattern, moreIdsPattern. The document root is "talretro" with the records' elements inside, as
     WSFromPOST writes an import. A foreign key holds an id: a number, a prefixed id (code:, ext:…) or
     several ids in brackets; the import describes only the writable properties. Elements may come in any order. -->
<#macro typ pd><#local t = (pd.type?string)!"string"><#if pd.fkEvidenceType??>idType<#elseif t == "integer">xs:integer<#elseif t == "numeric">xs:decimal<#elseif t == "logic">xs:boolean<#elseif t == "date">xs:date<#elseif t == "datetime">xs:dateTime<#else>xs:string</#if></#macro>
<#macro evidence tree>
<#local vnorene = (tree.children![])?map(c -> c.identifier)>
<xs:element name="${tree.identifier?xml}" minOccurs="0" maxOccurs="unbounded">
<xs:complexType>
<xs:choice minOccurs="0" maxOccurs="unbounded">
<#list tree.descriptors.list![] as pd>
<#if !vnorene?seq_contains(pd.propertyName) && (!isForImport || !(pd.isWritable??) || pd.isWritable || pd.propertyName == "id")>
<#if pd.type?? && pd.type?string == "select" && (pd.possibleValues)?has_content>
<xs:element name="${pd.propertyName?xml}" minOccurs="0">
<xs:simpleType>
<xs:restriction base="xs:string">
<xs:enumeration value=""/>
<#list pd.possibleValues as v>
<xs:enumeration value="${v.key?xml}"/>
</#list>
</xs:restriction>
</xs:simpleType>
</xs:element>
<#else>
<xs:element name="${pd.propertyName?xml}" minOccurs="0" type="<@typ pd=pd/>" nillable="true"/>
</#if>
</#if>
</#list>
<#list tree.children![] as child>
<@evidence tree=child/>
</#list>
</xs:choice>
<xs:anyAttribute processContents="lax"/>
</xs:complexType>
</xs:element>
</#macro>
<xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema" elementFormDefault="qualified">
<xs:simpleType name="idType">
<xs:restriction base="xs:string">
<xs:pattern value="${idPattern?xml}|${extIdPattern?xml}|${moreIdsPattern?xml}"/>
</xs:restriction>
</xs:simpleType>
<xs:element name="talretro">
<xs:complexType>
<xs:sequence>
<@evidence tree=props/>
</xs:sequence>
<xs:anyAttribute processContents="lax"/>
</xs:complexType>
</xs:element>
</xs:schema>
