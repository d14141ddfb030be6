package com.lanteza.io;

/**
 * Declares no methods, so implementing it adds nothing but the type.
 */
public interface ITextReader
{
}
