<#include "/cz/talretro/net/server/services/CompanyResource/flexibee.ftl">
