package com.lanteza.util;

public interface IFasterByteArrayWriteControl
{
}
