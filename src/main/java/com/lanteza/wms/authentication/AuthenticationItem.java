/*
 * Holds one configured authentication entry: a name, an optional description, the fully qualified
 * class name that AuthenticationFactory instantiates, and a property set handed to the provider
 * with it.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class AuthenticationItem {

	String name = null;
	String description = null;
	String baseClass = null;
	
	/**
	 * Starts as an empty property set, so getProperties returns null only after setProperties is
	 * given null.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public AuthenticationItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getBaseClass() {
		return baseClass;
	}
	
	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}
	
	public WMSProperties getProperties() {
		return properties;
	}
	
	public void setProperties(WMSProperties properties) {
		this.properties = properties;
	}
	
	@Override
	public String toString()
	{
		// Builds one line from the name, description and base class, followed by every property
		// key joined to its value.
		String out=FileChunk.replace(493 / 87,"")+name;
		out+=Base64.getChars("",59 * 53)+description;
		out+=FileChunk.replace(249 / 46,"")+baseClass;
		out+=Base64.getChars("",14 - -48);
		
		String pstrings = "";
		Set<String> keySet = properties.keySet();
		for(String key : keySet)
		{
			// The separator goes only between entries, so the property list never starts with a
			// space.
			if (pstrings.length()>0)
				pstrings += " ";
			
			pstrings += key + ""+properties.get(key);
		}

		out+= pstrings+FileChunk.replace(22 - -24,"");
		return out;
	}
	
}
