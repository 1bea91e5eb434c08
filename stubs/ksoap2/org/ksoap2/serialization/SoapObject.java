/*
 * Stand-in for ksoap2-android, written for this project: no registry serves the library. Only
 * the members that the app calls are here.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * An XML element as ordered name/value properties. A value is a String, an Integer, a nested
 * SoapObject or null. A reply's leaf elements hold Strings; empty elements and elements with
 * children are SoapObjects named "anyType".
 */
public class SoapObject {
    final String namespace;
    final String name;
    final List<String> propertyNames = new ArrayList<String>();
    final List<Object> propertyValues = new ArrayList<Object>();

    public SoapObject() {
        this(null, "anyType");
    }

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }

    public int getPropertyCount() {
        return propertyValues.size();
    }

    public Object getProperty(int index) {
        return propertyValues.get(index);
    }

    /** The first property with this name; RuntimeException when there is none. */
    public Object getProperty(String name) {
        int index = propertyNames.indexOf(name);
        if (index < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return propertyValues.get(index);
    }

    public String getPropertyAsString(int index) {
        Object value = propertyValues.get(index);
        return value == null ? null : value.toString();
    }

    /** The property's text; "" for an empty element or a nested object. Throws when missing. */
    public String getPrimitivePropertyAsString(String name) {
        return primitive(getProperty(name));
    }

    /** As getPrimitivePropertyAsString, but null when the property is missing. */
    public Object getPrimitivePropertySafely(String name) {
        return propertyNames.contains(name) ? primitive(getProperty(name)) : null;
    }

    /** As getPrimitivePropertyAsString, but "" when the property is missing. */
    public String getPrimitivePropertySafelyAsString(String name) {
        return propertyNames.contains(name) ? primitive(getProperty(name)) : "";
    }

    private static String primitive(Object value) {
        return value == null || value instanceof SoapObject ? "" : value.toString();
    }

    /** Readable form for logs, e.g. name{CODE=100; TAB=anyType{item=anyType{ID=1; }; }; }. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name).append('{');
        for (int i = 0; i < propertyValues.size(); i++) {
            text.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
        }
        return text.append('}').toString();
    }
}
