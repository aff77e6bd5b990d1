<#include "/cz/talretro/net/server/services/CompanyResource/parameters.ftl">
