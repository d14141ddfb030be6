package com.lanteza.wms.request;

public interface IRTMPTransportSecureHandshakeProvider
{
}
