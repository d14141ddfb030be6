package com.lanteza.wms.server;

public interface IServer
{
}
