/*
 * Defines display-name and JSON methods for address levels; longname defaults to null.
 */
package com.quademex.azs.data.address;

public abstract class IAddress {
    abstract public String fullname();
    public String longname() { return null; }

    abstract public String toJSON();
}
