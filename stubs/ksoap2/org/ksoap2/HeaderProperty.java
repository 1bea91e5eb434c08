/*
 * Stand-in for ksoap2-android, written for this project: no registry serves the library. Only
 * the members that the app calls are here.
 */
package org.ksoap2;

/**
 * One extra HTTP request header.
 */
public class HeaderProperty {
    private final String key;
    private final String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
