/*
 * Mutable holder that pairs a string key with a string value through plain getters and setters.
 */
package com.zalletia.eshare.model;

/**
 * 键值对描述单元
 *
 */
public class KeyValuePair {

	private String value;

	private String key;

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

}
