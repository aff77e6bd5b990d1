<#include "/cz/talretro/net/server/services/SumResource/index.ftl">
