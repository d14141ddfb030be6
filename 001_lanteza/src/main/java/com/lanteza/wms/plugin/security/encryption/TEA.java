package com.lanteza.wms.plugin.security.encryption;

public class TEA
{
}
