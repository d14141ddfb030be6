package com.lanteza.util;

public class PacketFragment
{
}
