<#include "/cz/talretro/net/server/services/CompanyResource/index.ftl">
