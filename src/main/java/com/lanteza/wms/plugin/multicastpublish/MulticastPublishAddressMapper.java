package com.lanteza.wms.plugin.multicastpublish;

/**
 * Declares no members, so it holds no state or behaviour.
 */
public class MulticastPublishAddressMapper
{
}
