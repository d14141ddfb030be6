package com.lanteza.wms.client;

/**
 * Empty abstract base that declares no members.
 */
public abstract class ConnectionCounterBase
{
}
