package com.lanteza.wms.netconnection;

public interface INetConnectionIdle
{
}
