/*
 * Stores promotions as Sugar ORM rows that parseResponse rebuilds in full from a SOAP response,
 * carrying acknowledgement flags across by matching promotion text. Active and archived lists are
 * selected by validity window and ordered personal, then special, then other. Acknowledging a
 * promotion marks it acknowledged and pending, saves it, posts NOTIFICATION_PROMOTIONS_UPDATED and
 * sends it through User. A success callback clears pending, and aknowledgePending resends every
 * row still pending. shouldUpdate reads the refresh timestamp from Cache, and getFilterData builds
 * a region filter once and caches it.
 */
package com.quademex.azs.data;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;

import com.quademex.azs.R;
import com.quademex.azs.data.requests.PromotionAknowledgedAsyncTask;
import com.quademex.azs.lib.bn_observer.BnObservingService;
import com.quademex.azs.lib.formatters.date_formatter.BnDateFormatter;
import com.orm.SugarRecord;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class Promotion extends SugarRecord {

    public static final String NOTIFICATION_PROMOTIONS_UPDATED = "promotionAknowledgedNotification";

    /**
     * Read by shouldUpdate, which requires strictly more than this many hours to have passed.
     */
    public static final int UPDATE_INTERVAL_IN_HOURS = 1;

    // Индивидуальная? 0 - Другая, 1 - Индивидуальная, 2 - Специальная
    public static final int TYPE_OTHER = 0;
    public static final int TYPE_PERSONAL = 1;
    public static final int TYPE_SPECIAL = 2;

    /**
     * Values for barcodeType. parseResponse stores the parsed BARCODETYPE integer as given, and 0
     * remains when that property is empty.
     */
    public static final int BARCODE_NONE = 0;
    public static final int BARCODE_LINE = 1;
    public static final int BARCODE_QR = 2;

    /**
     * The type is stored in the field named personal, so isPersonal, isSpecial and the raw SQL
     * "personal = ..." all read this same value.
     */
    public void setType(int personal) {
        this.personal = personal;
    }

    public int getType() {
        return personal;
    }

    /**
     * Runs only the first time. Pending is set and saved before the notification and the send, so
     * the row stays pending = 1 in the table until a success callback clears it. If the request
     * fails, aknowledgePending can resend it. Observers notified here already see the saved state;
     * for example, getNewCount drops by one.
     */
    public void updateAknowledged() {
        if (!aknowledged) {
            aknowledged = true;
            pending = true;
            save();
            BnObservingService.getInstance().postNotification(NOTIFICATION_PROMOTIONS_UPDATED, null);
            remoteAknowledge();
        }
    }

    public void setId_(long id) {
        this.id_ = id;
    }

    public long getId_() {
        return this.id_;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        // The pattern is the four characters backslash, r, backslash, n as literal text, not real
        // line breaks. The title drops them, while getText turns them into the platform line
        // separator.
        return this.title.replace("\\r\\n", "");
    }

    public void setPromoId(String promoId) {
        this.promoId = promoId;
    }

    public String getPromoId() {
        return this.promoId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text.replace("\\r\\n", System.getProperty("line.separator"));
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setBarcodeValue(String barcodeValue) {
        this.barcodeValue = barcodeValue;
    }

    public String getBarcodeValue() {
        return this.barcodeValue;
    }

    public void setValidFrom(long date) {
        this.validFrom = date;
    }

    public long getValidFrom() {
        return this.validFrom;
    }

    public void setValidTo(long date) {
        this.validTo = date;
    }

    public long getValidTo() {
        return this.validTo;
    }

    public boolean isPersonal() {
        return this.personal == TYPE_PERSONAL;
    }

    public boolean isSpecial() {
        return this.personal == TYPE_SPECIAL;
    }

    public void setBarcodeType(int barcodeType) {
        this.barcodeType = barcodeType;
    }

    public void setAknowledged(boolean aknowledged) {
        this.aknowledged = aknowledged;
    }

    public boolean isAknowledged() {
        return this.aknowledged;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isPending() {
        return this.pending;
    }

    /**
     * A valid_to of 0 means no end date, so the row is always active. Otherwise now must lie
     * within [valid_from, valid_to]; for example, with from = 1000, to = 5000 and now = 3000, the
     * row matches. The fragment contains a bare OR, so callers that add conditions wrap it in
     * parentheses.
     */
    private static String actualCondition() {
        long now = System.currentTimeMillis();
        return "valid_to = 0 OR (valid_to >= " + now + " AND valid_from <= " + now + ")";
    }

    private static String archivedCondition() {
        // Rows with valid_to = 0 are never archived. A row whose valid_from is still in the future
        // is in neither list.
        return "valid_to > 0 AND valid_to < " + System.currentTimeMillis();
    }

    /**
     * Within each bucket, rows keep ascending row-id order. A type value outside 0..2 matches no
     * bucket and is left out of the result.
     */
    private static List<Promotion> findAll(boolean active) {
        long now = System.currentTimeMillis();
        String condition = archivedCondition();
        if (active) condition = actualCondition();
        List<Promotion> result = new ArrayList<>();
        List<Promotion> personal = new ArrayList<>();
        List<Promotion> other = new ArrayList<>();
        List<Promotion> special = new ArrayList<>();
        Select<Promotion> foundPromotions = Select.from(Promotion.class).where(condition).orderBy("id ASC");
        for (Promotion entityPromotion : foundPromotions.list()) {
            if (entityPromotion.isPersonal()) {
                personal.add(entityPromotion);
            } else if (entityPromotion.getType() == TYPE_SPECIAL) special.add(entityPromotion);
            else if (entityPromotion.getType() == TYPE_OTHER) other.add(entityPromotion);
        }
        // Personal promotions are listed first, then special ones, then all others.
        result.addAll(personal);
        result.addAll(special);
        result.addAll(other);
        return result;
    }

    public static List<Promotion> findAllActive() {
        return findAll(true);
    }

    public static List<Promotion> findAllArchived() {
        return findAll(false);
    }

    /** Из SoapObject -- в список акций. Все акции перезаписываются */
    public static void parseResponse(SoapObject response) {
        // Запоминаем, в каких акциях обещали участвовать и не подтвердили
        HashMap<String, Boolean> aknowledgedMap = new HashMap<>();
        HashMap<String, Boolean> aknowledgePendingMap = new HashMap<>();
        // Both maps are keyed by getText(), the converted text, and new rows are looked up the
        // same way, so both sides match. Promotions with identical text share one entry. Special
        // promotions are skipped because parsing forces them acknowledged anyway.
        for (Promotion promotion : Promotion.listAll(Promotion.class)) {
            if (promotion.getType() != TYPE_SPECIAL && promotion.isAknowledged()) {
                aknowledgedMap.put(promotion.getText(), true);
                aknowledgePendingMap.put(promotion.getText(), promotion.isPending());
            }
        }
        // удаляем все акции
        Promotion.deleteAll(Promotion.class);
        Collection<Promotion> promotions = new ArrayList<>();
        // инициализируем активность и участие
        for (int i = 0; i < response.getPropertyCount(); i++) {
            // Each child property of the response is one promotion row.
            SoapObject promoSoap = (SoapObject) response.getProperty(i);
            Promotion promotion = new Promotion();
            try {
                promotion.setText(promoSoap.getPrimitivePropertyAsString("LTEXT"));
                // A non-numeric NUM throws here and skips the row.
                promotion.setId_(Long.valueOf(promoSoap.getPrimitivePropertyAsString("NUM")));
                // VALIDTO is moved to 23:59 of its day, so a promotion ending on a given date
                // still passes actualCondition at 18:00 on that date.
                promotion.setValidFrom(BnDateFormatter.calendarFromSapFormattedDateString(promoSoap.getPrimitivePropertyAsString("VALIDFROM")).getTimeInMillis());
                Calendar cal = BnDateFormatter.calendarFromSapFormattedDateString(promoSoap.getPrimitivePropertyAsString("VALIDTO"));
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                promotion.setValidTo(cal.getTimeInMillis());
                promotion.setPromoId(promoSoap.getPrimitivePropertyAsString("PROMOID"));
                promotion.setImageUrl(promoSoap.getPrimitivePropertyAsString("IMGLINK").trim());
                // A text found in the old map restores acknowledged. Boolean.TRUE.equals makes a
                // missing pending entry count as false.
                promotion.setAknowledged(aknowledgedMap.get(promotion.getText()) != null);
                promotion.setPending(Boolean.TRUE.equals(aknowledgePendingMap.get(promotion.getText())));
                promotion.setTitle(promoSoap.getPrimitivePropertyAsString("STEXT"));
                // Из SAP
                String type = promoSoap.getPrimitivePropertyAsString("TYPE").trim();
                // SAP type Z011 becomes personal and Z015 becomes special; every other code
                // becomes other.
                if (type.equals("Z011")) promotion.setType(TYPE_PERSONAL);
                else if (type.equals("Z015")) {
                    // Special promotions are forced acknowledged and not pending, so they never
                    // count in getNewCount and are never sent by remoteAknowledge.
                    promotion.setType(TYPE_SPECIAL);
                    promotion.setAknowledged(true);
                    promotion.setPending(false);
                } else promotion.setType(TYPE_OTHER);
                // BARCODE and BARCODETYPE are read with the safe getter, and an empty string is
                // treated as absent for the barcode type.
                promotion.setBarcodeValue(promoSoap.getPrimitivePropertySafelyAsString("BARCODE"));
                String barcodetype = promoSoap.getPrimitivePropertySafelyAsString("BARCODETYPE");
                // An empty value keeps the default 0. A non-numeric value skips the row.
                if (!barcodetype.equals("")) promotion.setBarcodeType(Integer.valueOf(barcodetype));
            } catch (NumberFormatException e) {
                // A row whose number or barcode type does not parse is skipped; the others are
                // still saved.
                continue;
            }
            // Only rows that parsed completely reach the collection.
            promotions.add(promotion);
        }
        // All rows are written in one transaction after the table was emptied above.
        Promotion.saveInTx(promotions);
    }

    /** Возвращает количество действующих неподтверждённых акций */
    public static int getNewCount() {
        // Counts rows that are unacknowledged and currently active. The parentheses keep
        // actualCondition's OR from escaping the AND.
        return Select.from(Promotion.class).where("aknowledged = 0 AND (" + actualCondition() + ")").list().size();
    }

    /**
     * Built on the first call and kept for the rest of the process. Nothing in this class resets
     * it, so later region changes do not appear in it.
     */
    private static ArrayList<HashMap<String, Object>> mFilterData;

    public static ArrayList<HashMap<String, Object>> getFilterData(final Context context) {
        if (mFilterData == null) {
            ArrayList<String> tempRegionNames = new ArrayList<>();
            ArrayList<String> tempRegionIds = new ArrayList<>();
            // Prefers regions that have active stations and falls back to every region when that
            // list is empty.
            List<Region> regions = Region.listAllUsed();
            if (regions.size() == 0) regions = Region.listAll(Region.class);
            for (Region region : regions) {
                tempRegionNames.add(region.getTitle());
                tempRegionIds.add(Long.toString(region.getId_()));
            }
            final ArrayList<String> regionNames = tempRegionNames;
            final ArrayList<String> regionIds = tempRegionIds;
            // A single filter group whose value (ids) and name (titles) arrays are parallel, index
            // for index.
            mFilterData = new ArrayList<HashMap<String, Object>>() {{
                add(new HashMap<String, Object>() {{
                    put("header", context.getString(R.string.station_filter_regions));
                    put("value", regionIds.toArray(new String[regionIds.size()]));
                    put("name", regionNames.toArray(new String[regionIds.size()]));
                }});
            }};
        }
        return mFilterData;
    }

    /** Функция сообщает -- надо ли делать запрос на сервер, или подставить из кэша */
    public static boolean shouldUpdate() {
        // Uses floating-point division, so 90 minutes gives 1.5 > 1 and triggers an update, while
        // exactly 60 minutes gives 1.0 and does not. A missing timestamp always triggers one.
        Cache cacheRecord = Cache.getCacheForKey(Cache.PROMOTIONS_UPDATED);
        return cacheRecord == null ||
                (System.currentTimeMillis() - Long.valueOf(cacheRecord.getValue())) * 1.0 / 1000.0 / 3600.0 > UPDATE_INTERVAL_IN_HOURS;
    }

    // Если еще не отпралено на сервер, отправляем
    public void remoteAknowledge() {
        // The value compared below is the callback's second argument, which IUserCallback names
        // resultCode.
        if (isPending()) {
            User.getInstance().aknowledgePromotion(new IUserCallback() {
                @Override
                public void dataUpdated(int operation, int httpStatus, String data) {
                    // Only status 100 clears pending. Any other result leaves the promotion for
                    // aknowledgePending to resend. The row is found by its text, as parseResponse
                    // keys it, since a refresh may have replaced this one meanwhile.
                    if (httpStatus == PromotionAknowledgedAsyncTask.PROMOTION_AKNOWLEDGED_SUCCESS) {
                        // setPending changes only this in-memory object. The UPDATE is what
                        // persists the change, and it clears every row with the same text.
                        setPending(false);
                        executeQuery("UPDATE PROMOTION SET PENDING = 0 WHERE TEXT = ?", text);
                    }
                }
            }, this);
        }
    }

    public static void aknowledgePending() {
        // Each pending row starts its own request through remoteAknowledge, with its own callback.
        List<Promotion> acknowledgedPromotionsWaitingForServer = Select.from(Promotion.class).where("pending = 1").list();
        for (Promotion promo : acknowledgedPromotionsWaitingForServer) {
            promo.remoteAknowledge();
        }
    }

    /**
     * Sugar maps these fields to snake_case columns (valid_to, valid_from, personal, aknowledged,
     * pending, text) that the raw SQL strings in this class name directly, so renaming a field
     * breaks those queries.
     */
    long id_;
    // Type: 0 - Другая, 1 - Индивидуальная, 2 - Специальная
    int personal;
    String title;
    String text;
    String promoId = "C-00000550";
    String imageUrl = "";
    // 1 - верт., 2 - QR
    int barcodeType = 0;
    String barcodeValue = "";
    long validTo;
    long validFrom;
    boolean aknowledged;
    boolean pending;

    /**
     * A value of 0 means the date is unset. When both dates are set the result reads from … to …,
     * when only one is set it reads to … or from …, and when neither is set it is empty. Dates use
     * the dd MMMM yyyy pattern.
     */
    public String getValidPeriodString(Context context) {
        Calendar validFromCal = Calendar.getInstance();
        validFromCal.setTimeInMillis(getValidFrom());
        Calendar validToCal = Calendar.getInstance();
        validToCal.setTimeInMillis(getValidTo());
        if (getValidTo() > 0 && getValidFrom() > 0) {
            return context.getString(R.string.promotion_from) + " " + BnDateFormatter.format(validFromCal, "dd MMMM yyyy") + " " +
                    context.getString(R.string.promotion_to) + " " + BnDateFormatter.format(validToCal, "dd MMMM yyyy");
        } else if (getValidTo() > 0) {
            return context.getString(R.string.promotion_to_only) + " " + BnDateFormatter.format(validToCal, "dd MMMM yyyy");
        } else if (getValidFrom() > 0L) {
            return context.getString(R.string.promotion_from) + " " + BnDateFormatter.format(validFromCal, "dd MMMM yyyy");
        } else {
            return "";
        }
    }

    public Spanned getFormattedText() {
        // The check for <html> ignores case. HTML is parsed from the raw text field, not the
        // converted one; plain text keeps getText's line separators.
        if (getText().toLowerCase().contains("<html>")) {
            return Html.fromHtml(text);
        } else {
            return new SpannableString(getText());
        }
    }

    public static Promotion findSpecial() {
        // Returns the lowest-id active special promotion, using the same validity rule as the
        // lists.
        return Select.from(Promotion.class).where("personal = " + TYPE_SPECIAL + " AND (" + actualCondition() + ")").orderBy("id ASC").first();
    }

}
