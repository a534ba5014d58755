package com.talnolio.javarebel;

import java.io.Serializable;

/**
 * This class is supposed to be used as a data structure for storing pairs patterned after (java.lang.String name,
 * java.lang.String value).  The typical usecase for this class is to store a list of java.lang.String parameters like
 * (author="Ali Baba", question="Open sesame!", answer="17")
 */
public class NameValuePair implements Serializable
{

	/**
	 * A constructor that creates and initializes a new NameValuePair instance with no parameters
	 */
	public NameValuePair() {
		// Both name and value start as null.
		this(null, null);
	}

	/**
	 * A constructor that creates and initializes a new NameValuePair instance with given name and value.
	 *
	 * @param name  the name of the parameter
	 * @param value the value of the parameter
	 */
	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * These initializers run before the constructor body, so the values set there are kept.
	 */
	private String name = null;
	private String value = null;

	/**
	 * Sets the name of the parameter
	 *
	 * @param name the name of the parameter
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Retrieves the name of the parameter
	 *
	 * @return the name of the parameter
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the parameter
	 *
	 * @param value the value of the parameter
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Retrieves the value of the parameter
	 *
	 * @return the value of the parameter
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Retrieves string representation of the class
	 *
	 * @return string representation of the class
	 */
	public String toString() {
		// An unset name or value prints as "null", e.g. "name=null, value=null".
		return "name=" + name + ", " + "value=" + value;
	}

	/**
	 * Test this NameValuePair for equality with another object.  The objects are equal if both are null or both are not
	 * null and both have the same name and value.
	 *
	 * @param o object to test this value pair for equality with
	 * @return boolean denoting the result of the test.
	 */
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (this == o) {
			return true;
		}
		// Subclass instances can be equal to a NameValuePair with the same name and value.
		if (o instanceof NameValuePair) {
			NameValuePair that = (NameValuePair)o;
			return ObjectUtils.equal(this.name, that.name)
					&& ObjectUtils.equal(this.value, that.value);
		}
		return false;
	}

	/**
	 * Return the hashCode of the NameValuePair, combined from the hash codes of the name and value members.
	 *
	 * @return hashCode for this NameValuePair
	 */
	public int hashCode() {
		// Uses the same two fields as equals; since setters change them, a pair changed while in a
		// hash set or map key is no longer found.
		int hash = 17;
		hash = ObjectUtils.hash(hash, name);
		hash = ObjectUtils.hash(hash, value);
		return hash;
	}
}
