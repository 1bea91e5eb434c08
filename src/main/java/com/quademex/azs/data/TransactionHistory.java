/*
 * Holds a loyalty transaction list and running point totals parsed from SOAP responses.
 * parseResponse turns each child object of a response into one instance and appends it to a shared
 * static list, which getLastResult creates on first use and which each parse empties first.
 * Per-transaction data lives in instance fields. The accrual and redeem totals live in static
 * fields that totalPoints fills and clearTotal zeroes, and the instance setters for those totals
 * write the shared values, so any instance changes them for all. setTypeDescription maps a
 * transaction kind code to a display text with a clickable span.
 */
package com.quademex.azs.data;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;

import com.quademex.azs.lib.formatters.date_formatter.BnDateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class TransactionHistory {
    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    /**
     * Starts as an empty string, so getTicket returns "" rather than null until setTicket or
     * parseResponse assigns it.
     */
    private String ticket = "";
    /**
     * These totals belong to the class, not to one transaction; totalPoints fills all eight and
     * clearTotal resets all eight.
     */
    private static float accrual;
    private static float accrualAzs;
    private static float accrualPrm;
    private static float accrualDr;
    private static float redeem;
    private static float redeemAzs;
    private static float redeemExp;
    private static float redeemDr;
    /**
     * Created lazily by getLastResult and reused across parses, so a caller holding the returned
     * list sees it cleared and refilled.
     */
    private static List<TransactionHistory> mData;
    private SpannableString descriptionType;

    public static float getAccrual() {
        return accrual;
    }

    /**
     * Although this is an instance method, it writes the static field, so the value is shared by
     * every instance.
     */
    public void setAccrual(float accrual) {
        TransactionHistory.accrual = accrual;
    }

    public static float getAccrualAzs() {
        return accrualAzs;
    }

    public void setAccrualAzs(float accrualAzs) {
        TransactionHistory.accrualAzs = accrualAzs;
    }

    public static float getAccrualPrm() {
        return accrualPrm;
    }

    public void setAccrualPrm(float accrualPrm) {
        TransactionHistory.accrualPrm = accrualPrm;
    }

    public static float getAccrualDr() {
        return accrualDr;
    }

    public void setAccrualDr(float accrualDr) {
        TransactionHistory.accrualDr = accrualDr;
    }

    public static float getRedeem() {
        return redeem;
    }

    public void setRedeem(float redeem) {
        TransactionHistory.redeem = redeem;
    }

    public static float getRedeemAzs() {
        return redeemAzs;
    }

    public void setRedeemAzs(float redeemAzs) {
        TransactionHistory.redeemAzs = redeemAzs;
    }

    public static float getRedeemExp() {
        return redeemExp;
    }

    public void setRedeemExp(float redeemExp) {
        TransactionHistory.redeemExp = redeemExp;
    }

    public static float getRedeemDr() {
        return redeemDr;
    }

    public void setRedeemDr(float redeemDr) {
        TransactionHistory.redeemDr = redeemDr;
    }

    /**
     * Adds the two stored totals as they are, with no sign change: accrual 150 and redeem 40 give
     * 190.
     */
    public static float getAllTotalPoints(){
        return accrual + redeem;
    }

    /**
     * Requires every child property to be a SoapObject, or the cast throws ClassCastException.
     * Entries keep response order. A POINTS or SUMMA value that Float.parseFloat cannot read
     * throws NumberFormatException midway, leaving the list with only the entries parsed so far.
     */
    public static void parseResponse(SoapObject response) {
        List<TransactionHistory> lastResult = getLastResult();
        // Clearing first means an empty response leaves an empty list instead of the previous
        // results.
        lastResult.clear();
        for (int i = 0; i < response.getPropertyCount(); i++) {
            SoapObject item = (SoapObject) response.getProperty(i);

            TransactionHistory transactionHistoryInfo = new TransactionHistory();

            String dateString = item.getPrimitivePropertyAsString("DATE");
            transactionHistoryInfo.setDate(BnDateFormatter.calendarFromSapTransactionHistoryDateString(dateString));
            transactionHistoryInfo.setType(item.getPrimitivePropertySafelyAsString("VID_DESC"));
            // VID is used twice: stored as raw text here, and below as the key that selects the
            // descriptive span.
            transactionHistoryInfo.setText(String.valueOf(item.getPrimitivePropertyAsString("VID")));
            transactionHistoryInfo.setPayedPoints(Float.parseFloat(item.getPrimitivePropertyAsString("POINTS")));
            transactionHistoryInfo.setPayedMoney(Float.parseFloat(item.getPrimitivePropertyAsString("SUMMA")));
            transactionHistoryInfo.setTicket(String.valueOf(item.getPrimitivePropertyAsString("TICKET")));
            // A null VID would make the string switch in setTypeDescription throw
            // NullPointerException.
            transactionHistoryInfo.setTypeDescription(item.getPrimitivePropertyAsString("VID"));

            lastResult.add(transactionHistoryInfo);

        }
    }

    private float payedMoney = 0;
    private float payedPoints = 0;

    private Calendar date;
    private String type;
    private String text;

    public float getPayedMoney() {
        return payedMoney;
    }

    public void setPayedMoney(float payedMoneyIn) {
        payedMoney = payedMoneyIn;
    }

    public float getPayedPoints() {
        return payedPoints;
    }

    public void setPayedPoints(float payedPointsIn) {
        payedPoints = payedPointsIn;
    }

    public SpannableString getDescriptionType() {
        return descriptionType;
    }

    public void setDescriptionType(SpannableString description) {
        this.descriptionType = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String typeIn) {
        type = typeIn;
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar dateIn) {
        date = dateIn;
    }

    public String getText() {
        return text;
    }

    /**
     * The new instance only serves as a handle for the setters, which write the static totals.
     * Values are assigned one at a time, so a parse failure partway leaves the earlier totals
     * updated and the later ones unchanged.
     */
    public static void totalPoints(SoapObject response) {
        TransactionHistory transactionHistoryInfo = new TransactionHistory();

        transactionHistoryInfo.setAccrual(Float.parseFloat(response.getPrimitivePropertyAsString("ACCRUAL")));
        transactionHistoryInfo.setAccrualAzs(Float.parseFloat(response.getPrimitivePropertyAsString("ACCRUAL_AZS")));
        transactionHistoryInfo.setAccrualPrm(Float.parseFloat(response.getPrimitivePropertyAsString("ACCRUAL_PRM")));
        transactionHistoryInfo.setAccrualDr(Float.parseFloat(response.getPrimitivePropertyAsString("ACCRUAL_DR")));
        transactionHistoryInfo.setRedeem(Float.parseFloat(response.getPrimitivePropertyAsString("REDEEM")));
        transactionHistoryInfo.setRedeemAzs(Float.parseFloat(response.getPrimitivePropertyAsString("REDEEM_AZS")));
        transactionHistoryInfo.setRedeemExp(Float.parseFloat(response.getPrimitivePropertyAsString("REDEEM_EXP")));
        transactionHistoryInfo.setRedeemDr(Float.parseFloat(response.getPrimitivePropertyAsString("REDEEM_DR")));
    }

    public void setText(String text) {
        this.text = text;
    }
    /**
     * After this, getAllTotalPoints returns 0 until totalPoints runs again.
     */
    public static void clearTotal(){

        TransactionHistory transactionHistoryInfo = new TransactionHistory();

        transactionHistoryInfo.setRedeem(0);
        transactionHistoryInfo.setRedeemExp(0);
        transactionHistoryInfo.setRedeemAzs(0);
        transactionHistoryInfo.setRedeemDr(0);

        transactionHistoryInfo.setAccrual(0);
        transactionHistoryInfo.setAccrualDr(0);
        transactionHistoryInfo.setAccrualPrm(0);
        transactionHistoryInfo.setAccrualAzs(0);

    }


    public static List<TransactionHistory> getLastResult() {
        if (mData == null) {
            mData = new ArrayList<>();
        }
        return mData;
    }
    /**
     * The three periodic accrual codes share one text, while ZMEMORABLE_DATE and EXPR each get
     * their own. Any other code gets an empty span.
     */
    public void setTypeDescription(String type){
        switch (type) {
            case "ZYEAR_ACCRUAL":
            case "ZQUART_ACCRUAL":
            case "ZMONTH_ACCRUAL":
                SpannableString span =
                        SpannableString.valueOf("Начисление дополнительной разовой премии в соответствии с п. 4.7 Правил участия в Программе лояльности физических лиц — клиентов сети АЗС ООО «Пример-Ритейл»");
                // start is the length of the leading sentence part, so the link begins right after
                // it, and end adds the rules-title length, reaching the end of the full text. If
                // either literal is edited without the matching full text, the span shifts, or
                // setSpan throws for an out-of-range end.
                int start = "Начисление дополнительной разовой премии в соответствии с п. 4.7 ".length();
                int end = start + "Правил участия в Программе лояльности физических лиц — клиентов сети АЗС ООО «Пример-Ритейл»".length();
                span.setSpan(new URLSpan("https://loyalty.example/loyalty/about/#p4-7"), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                setDescriptionType(span);
                break;
            case "ZMEMORABLE_DATE":
                SpannableString spanMemorable =
                        SpannableString.valueOf("Начисление бонусов в день рождения в соответствии с п. 4.6 Правил участия в Программе лояльности физических лиц — клиентов сети АЗС ООО «Пример-Ритейл»");
                // Offsets follow the same scheme as the accrual case: the prefix length gives
                // start, and the rules-title length is added for end.
                int start1 = "Начисление бонусов в день рождения в соответствии с п. 4.6 ".length();
                int end1 = start1 + "Правил участия в Программе лояльности физических лиц — клиентов сети АЗС ООО «Пример-Ритейл»".length();
                spanMemorable.setSpan(new URLSpan("https://loyalty.example/loyalty/about/#p4-6"), start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                setDescriptionType(spanMemorable);
                break;
            case "EXPR":
                SpannableString spanExpiry =
                        SpannableString.valueOf("Бонусы сохраняются в течение 12 месяцев со дня их начисления. Подробнее в п. 5.6 Правил участия в Программе лояльности физических лиц — клиентов сети АЗС ООО «Пример-Ритейл»");
                int start2 = "Бонусы сохраняются в течение 12 месяцев со дня их начисления. Подробнее в п. 5.6 ".length();
                int end2 = start2 + "Правил участия в Программе лояльности физических лиц — клиентов сети АЗС ООО «Пример-Ритейл»".length();
                spanExpiry.setSpan(new URLSpan("https://loyalty.example/loyalty/about/#p5-6"), start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                setDescriptionType(spanExpiry);
                break;
            default:
                // Sets an empty span rather than null, so a caller can display descriptionType
                // without a null check.
                setDescriptionType(SpannableString.valueOf(""));
        }
    }
}
