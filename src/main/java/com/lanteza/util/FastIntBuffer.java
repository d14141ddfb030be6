package com.lanteza.util;

/**
 * Adds nothing to FastIntDirect and reads through the same window.
 */
public class FastIntBuffer extends FastIntDirect
{
}
