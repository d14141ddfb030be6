package com.lanteza.wms.mediareader.mp3;

/**
 * Empty holder type that declares no fields or methods.
 */
public class MediaReaderMP3NodeData
{
}
