package com.lanteza.wms.logging;

public class WMSLoggingThrottle
{
}
