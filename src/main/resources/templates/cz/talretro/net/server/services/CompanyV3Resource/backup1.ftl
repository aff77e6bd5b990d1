<#include "/cz/talretro/net/server/services/CompanyResource/backup1.ftl">
