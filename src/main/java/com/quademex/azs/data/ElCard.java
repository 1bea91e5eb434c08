/*
 * Holds one card's number and status description in static fields shared across the app.
 * parseResponse blanks both fields and then fills them from the EV_CNUM and EV_STAT_DESC
 * properties of a SOAP response. getBarCode renders whatever number is currently stored as a
 * CODABAR bitmap of the requested size.
 */
package com.quademex.azs.data;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import org.ksoap2.serialization.SoapObject;

public class ElCard {

    public static String cardNumber;
    public static String desc;

    public static String getCardNumber() {
        return cardNumber;
    }

    public static void setCardNumber(String cardNumber) {
        ElCard.cardNumber = cardNumber;
    }

    public static String getDesc() {
        return desc;
    }

    public static void setDesc(String desc) {
        ElCard.desc = desc;
    }

    /** Из SoapObject в ElCard */
    public static void parseResponse(SoapObject response) {
        clearAll();
        setCardNumber(response.getPrimitivePropertyAsString("EV_CNUM"));
        setDesc(response.getPrimitivePropertyAsString("EV_STAT_DESC"));
    }

    /**
     * Returns null when ZXing cannot encode the stored number, for example when it contains
     * characters that CODABAR does not accept. Callers must be ready for a null bitmap.
     */
    public static Bitmap getBarCode(int width, int height) {
        BarcodeEncoder encoder = new BarcodeEncoder();
        Bitmap barcodeBitmap = null;
        try {
            barcodeBitmap = encoder.encodeBitmap(ElCard.getCardNumber(), BarcodeFormat.CODABAR, width, height);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return barcodeBitmap;
    }

    public static void clearAll() {
        setCardNumber("");
        setDesc("");
    }
}
