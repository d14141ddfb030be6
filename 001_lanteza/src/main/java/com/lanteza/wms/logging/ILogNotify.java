package com.lanteza.wms.logging;

public interface ILogNotify
{
}
