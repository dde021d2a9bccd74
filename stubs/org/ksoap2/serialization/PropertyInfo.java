/*
 * Stand-in for org.ksoap2.serialization.PropertyInfo (ksoap2-android): not the vendor's code.
 * Name, namespace, type and value of one property of a SoapObject.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
	public static final Class<?> OBJECT_CLASS = Object.class;
	public static final Class<?> STRING_CLASS = String.class;

	public String name;
	public String namespace;
	public Object type = OBJECT_CLASS;
	public Object value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public Object getType() {
		return type;
	}

	public void setType(Object type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return name + " : " + value;
	}
}
