package com.lanteza.wms.mediacaster;

/**
 * Marker interface without methods.
 */
public interface IMediaCasterNetConnection
{
}
