package com.lanteza.io;

/**
 * Declares no methods. DirectRandomAccessWriter implements it, so it only marks the type.
 */
public interface IRandomAccessWriter2
{
}
