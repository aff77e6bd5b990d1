<#include "/cz/talretro/net/server/services/CompanyResource/backup2.ftl">
