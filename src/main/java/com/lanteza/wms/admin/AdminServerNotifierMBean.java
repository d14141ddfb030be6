package com.lanteza.wms.admin;

/**
 * Management interface with no attributes or operations.
 */
public interface AdminServerNotifierMBean
{
}
