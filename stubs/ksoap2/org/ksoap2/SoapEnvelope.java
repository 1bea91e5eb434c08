/*
 * Stand-in for ksoap2-android, written for this project: no registry serves the library. Only
 * the members that the app calls are here.
 */
package org.ksoap2;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A SOAP message: writes the request and holds the parsed reply body in bodyIn.
 */
public abstract class SoapEnvelope {
    /** SOAP 1.1, the only version written. */
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** First element inside the reply's Body, or a SoapFault; null before a reply is parsed. */
    public Object bodyIn;

    /** Writes the whole request envelope as UTF-8. */
    public abstract void write(OutputStream out) throws IOException;

    /** Reads a reply envelope and sets bodyIn. Throws XmlPullParserException for malformed XML. */
    public abstract void parse(InputStream in) throws IOException, XmlPullParserException;
}
