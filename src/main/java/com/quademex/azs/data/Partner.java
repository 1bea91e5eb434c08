package com.quademex.azs.data;

import android.content.Context;

import com.quademex.azs.R;
import com.orm.SugarRecord;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Partner of the loyalty program. cardId (1-3) tells which partner card field of the registration
 * belongs to the partner. Rows are replaced wholesale on each sync.
 */
public class Partner extends SugarRecord {

    int cardId;
    String name;
    String imageUrl;
    String description;

    public String getName() {
        return this.name;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getDesc() {
        return this.description;
    }

    /**
     * Label of the partner's card number field, e.g. "Номер карты Кафе «Дорожное»".
     */
    public String getNameWithCard(Context context) {
        return context.getString(R.string.partner_name_with_card, this.name);
    }

    /**
     * The partner for card field 1, 2 or 3, or null when there is none.
     */
    public static Partner getPartnerForCardId(int cardId) {
        return Select.from(Partner.class).where("card_id = ?", new String[]{String.valueOf(cardId)}).first();
    }

    public static void synchronizeDataFromJSONArray(JSONArray jsonArray) {
        // Deletes first, then saves all valid entries in one transaction. A malformed entry is
        // skipped.
        Partner.deleteAll(Partner.class);
        Collection<Partner> partners = new ArrayList<>();
        for (int i=0; i<jsonArray.length(); i++) {
            try {
                JSONObject jsonPartner = jsonArray.getJSONObject(i);
                Partner partner = new Partner();
                partner.cardId = jsonPartner.getInt("card_id");
                partner.name = jsonPartner.getString("name");
                partner.imageUrl = jsonPartner.getString("image_url");
                partner.description = jsonPartner.getString("desc");
                partners.add(partner);
            } catch (JSONException e) {
                // некорректная запись пропускается
            }
        }
        Partner.saveInTx(partners);
    }
}
