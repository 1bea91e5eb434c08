/*
 * Holds one expiry notice (a date, a points amount and a status description) in static fields
 * shared across the app. parseResponse blanks all three and then reads EV_DATE, EV_POINTS and
 * EV_STAT_DESC from the SOAP response as plain strings, without parsing the date or the points.
 */
package com.quademex.azs.data;

import org.ksoap2.serialization.SoapObject;

public class ExprSoon {

    public static String date;
    public static String points;
    public static String description;

    public static String getDate() {
        return date;
    }

    public static void setDate(String date) {
        ExprSoon.date = date;
    }

    public static String getPoints() {
        return points;
    }

    public static void setPoints(String points) {
        ExprSoon.points = points;
    }

    public static String getDescription() {
        return description;
    }

    public static void setDescription(String description) {
        ExprSoon.description = description;
    }

    /** Из SoapObject в ExprSoon */
    public static void parseResponse(SoapObject response) {
        // Because the fields are cleared first, if a read below throws, any field it has not yet
        // reached stays empty instead of keeping the previous notice's value.
        clearAll();
        setDate(response.getPrimitivePropertyAsString("EV_DATE"));
        setPoints(response.getPrimitivePropertyAsString("EV_POINTS"));
        setDescription(response.getPrimitivePropertyAsString("EV_STAT_DESC"));
    }

    public static void clearAll() {
        setDate("");
        setPoints("");
        setDescription("");
    }

}
