/*
 * Keeps the detail of one selected transaction in static fields. parseResponse reads its station,
 * bonus kind, bonus, sum and date; parseFuelResponse reads the fuel product, volume, sum and
 * bonus; parseGoodsResponse reads the goods sum and bonus. Because all state is static, only one
 * transaction's detail exists at a time, and each parse overwrites only its own fields.
 * clearDetail resets every field to empty text or zero, so calling it before a new set of parses
 * keeps values from a previous transaction from surviving when a section is absent.
 */
package com.quademex.azs.data;

import org.ksoap2.serialization.SoapObject;

public class TransactionHistoryDetail {

    /**
     * String fields start empty and float fields start at 0, matching what clearDetail restores.
     */
    private static String typeBonus = "";
    private static float detailSumma;
    private static float detailBonus;
    private static String detailDate = "";

    private static float goodsSumma;
    private static float goodsBonus;

    public static float getGoodsSumma() {
        return goodsSumma;
    }

    public static void setGoodsSumma(float goodsSumma) {
        TransactionHistoryDetail.goodsSumma = goodsSumma;
    }
    public static float getGoodsBonus() {
        return goodsBonus;
    }

    public static void setGoodsBonus(float goodsBonus) {
        TransactionHistoryDetail.goodsBonus = goodsBonus;
    }

    private static String fuelType = "";
    private static float fuelVolume;
    private static float fuelSumma;
    private static float fuelBonus;

    public static String getFuelType() {
        return fuelType;
    }

    public static void setFuelType(String fuelType) {
        TransactionHistoryDetail.fuelType = fuelType;
    }

    public static float getFuelVolume() {
        return fuelVolume;
    }

    public static void setFuelVolume(float fuelVolume) {
        TransactionHistoryDetail.fuelVolume = fuelVolume;
    }

    public static float getFuelSumma() {
        return fuelSumma;
    }

    public static void setFuelSumma(float fuelSumma) {
        TransactionHistoryDetail.fuelSumma = fuelSumma;
    }

    public static float getFuelBonus() {
        return fuelBonus;
    }

    public static void setFuelBonus(float fuelBonus) {
        TransactionHistoryDetail.fuelBonus = fuelBonus;
    }

    private static String azs = "";

    public static String getAzs() {
        return azs;
    }

    public static void setAzs(String azs) {
        TransactionHistoryDetail.azs = azs;
    }


    public static String getTypeBonus() {
        return typeBonus;
    }

    public static void setTypeBonus(String typeBonus) {
        TransactionHistoryDetail.typeBonus = typeBonus;
    }


    public static float getDetailSumma() {
        return detailSumma;
    }

    public static void setDetailSumma(float detailSumma) {
        TransactionHistoryDetail.detailSumma = detailSumma;
    }
    public static float getDetailBonus() {
        return detailBonus;
    }

    public static void setDetailBonus(float detailBonus) {
        TransactionHistoryDetail.detailBonus = detailBonus;
    }
    public static String getDetailDate() {
        return detailDate;
    }

    public static void setDetailDate(String detailDate) {
        TransactionHistoryDetail.detailDate = detailDate;
    }

    /**
     * Float.parseFloat throws NumberFormatException on a value it cannot read, and by then the
     * station and bonus kind have already been overwritten.
     */
    public static void parseResponse(SoapObject response){
        setAzs(String.valueOf(response.getPrimitivePropertyAsString("EV_AZS")));
        setTypeBonus(String.valueOf(response.getPrimitivePropertyAsString("EV_BONUS_TYPE")));
        setDetailBonus(Float.parseFloat(response.getPrimitivePropertyAsString("EV_BONUS")));
        setDetailSumma(Float.parseFloat(response.getPrimitivePropertyAsString("EV_SUMMA")));
        setDetailDate(String.valueOf(response.getPrimitivePropertyAsString("EV_DATE")));
    }
    /**
     * Fields are set in the order type, sum, volume, bonus, so a bad LITR value leaves this
     * response's type and sum next to the previous volume and bonus.
     */
    public static void parseFuelResponse(SoapObject fuelPayments){
        setFuelType(String.valueOf(fuelPayments.getPrimitivePropertyAsString("PROD")));
        setFuelSumma(Float.parseFloat(fuelPayments.getPrimitivePropertyAsString("SUMMA")));
        setFuelVolume(Float.parseFloat(fuelPayments.getPrimitivePropertyAsString("LITR")));
        setFuelBonus(Float.parseFloat(fuelPayments.getPrimitivePropertyAsString("BONUS")));
    }    public static void parseGoodsResponse(SoapObject goodsPayments){
        setGoodsSumma(Float.parseFloat(goodsPayments.getPrimitivePropertyAsString("SUMMA")));
        setGoodsBonus(Float.parseFloat(goodsPayments.getPrimitivePropertyAsString("BONUS")));
    }

    /**
     * Resets every static field of the class, so afterwards all getters return "" or 0.
     */
    public static void clearDetail(){
        setDetailDate("");
        setAzs("");
        setTypeBonus("");
        setDetailBonus(0);
        setDetailSumma(0);
        setFuelVolume(0);
        setFuelSumma(0);
        setFuelBonus(0);
        setFuelType("");
        setGoodsSumma(0);
        setGoodsBonus(0);
    }
}
