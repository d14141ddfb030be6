/*
 * Holds one module's settings: name, class name, description, optional component name, the object
 * created for it and a property set. It is mostly plain accessors; toString renders every field
 * plus each property.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class ModuleItem {
	private String name = null;
	private String description = "";

	private String baseClass = null;
	private String component = null;
	private Object instance = null;
	
	/**
	 * Created once per item; getProperties returns this same object, so changes made through it
	 * show up in getProperty.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public ModuleItem(String moduleName, String moduleClass)
	{
		this.name = moduleName;
		this.baseClass = moduleClass;
	}
	
	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}
	public void clearProperty(String key)
	{
		properties.remove(key);
	}
	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Object getInstance() {
		return instance;
	}

	public void setInstance(Object instance) {
		this.instance = instance;
	}

	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}
	
	@Override
	public String toString()
	{
        // StringBuffer.append writes a null field as the text "null".
        String moduleInStr = new StringBuffer()
                .append(FileChunk.replace(764 / 225, "")).append(name).append(FileChunk.replace(39 * 31, "")).append(description).append(com.lanteza.util.Base64.getChars("", 47 * 45)).append(baseClass).append(FileChunk.replace(76 + 65, ""))
                .append(instance).append(FileChunk.replace(700 / 198, "")).append(component).append(com.lanteza.util.Base64.getChars("", 14 + 54)).toString();

        // Each key and value are joined with nothing between them, and entries are separated by
        // one space, in keySet iteration order. Example: entries a=1 and b=2 give "a1 b2".
        String str = "";
		for(String key : properties.keySet())
		{
			if (str.length() > 0)
				str += " ";
			str += key + "" + properties.get(key);
		}
		
		moduleInStr += str;
        moduleInStr += com.lanteza.util.Base64.getChars("", 43 * 33);

        return moduleInStr;
	}


}
