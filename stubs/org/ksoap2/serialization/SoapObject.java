/*
 * Stand-in for org.ksoap2.serialization.SoapObject (ksoap2-android): not the vendor's code. A
 * named, namespaced element with an ordered list of properties (text, nested objects, vectors).
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.Hashtable;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		PropertyInfo info = new PropertyInfo();
		info.name = name;
		info.type = value == null ? PropertyInfo.OBJECT_CLASS : value.getClass();
		return addProperty(info, value);
	}

	public SoapObject addProperty(PropertyInfo info, Object value) {
		PropertyInfo copy = new PropertyInfo();
		copy.name = info.name;
		copy.namespace = info.namespace;
		copy.type = info.type;
		copy.value = value;
		properties.add(copy);
		return this;
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public Object getProperty(int index) {
		return properties.get(index).value;
	}

	public Object getProperty(String name) {
		for (PropertyInfo info : properties) {
			if (name.equals(info.name)) {
				return info.value;
			}
		}
		return null;
	}

	public PropertyInfo getPropertyInfo(int index) {
		return properties.get(index);
	}

	public void getPropertyInfo(int index, Hashtable<?, ?> properties, PropertyInfo info) {
		PropertyInfo source = this.properties.get(index);
		info.name = source.name;
		info.namespace = source.namespace;
		info.type = source.type;
		info.value = source.value;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append("{");
		for (PropertyInfo info : properties) {
			sb.append(info.name).append('=').append(info.value).append("; ");
		}
		return sb.append('}').toString();
	}
}
