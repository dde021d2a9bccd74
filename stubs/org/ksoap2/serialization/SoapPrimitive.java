/*
 * Stand-in for org.ksoap2.serialization.SoapPrimitive (ksoap2-android): not the vendor's code.
 * A text value of a SOAP reply. mInfo is the property it was read from, when known.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
	private final String namespace;
	private final String name;
	private final String value;
	public PropertyInfo mInfo;

	public SoapPrimitive(String namespace, String name, String value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
