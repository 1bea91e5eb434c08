package com.quademex.azs.data;

import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.Iterator;

/**
 * Key-value store persisted through Sugar ORM. Values are always strings, and callers parse
 * numbers and timestamps back themselves.
 */
public class Cache extends SugarRecord {

    // Токен Гугла
    public static final String GOOGLE_TOKEN = "google_token";
    // Отметка об отправке токена Гугла
    public static final String GOOGLE_TOKEN_SENT = "google_token_sent";
    // Токен
    public static final String TOKEN = "token";
    // Промо -- последнее обновление
    public static final String PROMOTIONS_UPDATED = "promotion_updated";
    // Промо -- картинка
    public static final String ONE_PROMOTION_IMG = "promotion_image";
    // Промо -- текст
    public static final String ONE_PROMOTION_TEXT = "promotion_text";
    // АЗС -- последнее обновление
    public static final String PETROL_STATION_UPDATED = "petrol_stations_updated";
    // Калькулятор -- стиу
    public static final String CALC_STIU = "calc_stiu";
    // Калькулятор -- бензин
    public static final String CALC_FUEL = "calc_fuel";
    // Калькулятор -- премиум бензин
    public static final String CALC_PREMIUM_FUEL = "calc_premium_fuel";
    // Калькулятор -- последнее обновление
    public static final String CALC_NUMBERS_UPDATED = "calc_numbers_updated";

    /** Отправленные в CRM версия и токен */
    public static final String CRM_SENT_VERSION_AND_TOKEN = "VER";

    /** Регион фильтра АЗС, выбранный вручную */
    public static final String CUSTOM_REGION = "custom_region";

    /** Последние значения местоположения */
    public static final String LAST_LAT = "last_latitude";
    public static final String LAST_LNG = "last_longitude";

    /** Кэш значения "сохранять ли местоположение" */
    public static final String SAVE_CURRENT_LOCATION = "save_location";

    /**
     * Функция получает данные для заданного ключа из кэша или если таковых нет -- возвращает null
     * @param key -- Значение ключа
     * @return Значение, соответствующее переданному ключу
     */
    public static Cache getCacheForKey(String key) {
        // Only the first matching row is returned. Returns null when the key has never been
        // stored.
        for (Cache record : Select.from(Cache.class).where(Condition.prop("key").eq(key)).list()) {
            return record;
        }
        return null;
    }

    /**
     * Reuses the row for the key when one exists and inserts a new row otherwise. Either way the
     * value is saved immediately.
     */
    public static void updateOrCreate(String key, String value) {
        Boolean updated = false;
        Cache cache = getCacheForKey(key);
        if (cache != null) {
            cache.setValue(value);
            updated = true;
        }
        if (!updated) {
            cache = new Cache();
            cache.setKey(key);
            cache.setValue(value);
        }
        cache.save();
    }

    public static void markUpdated(String key) {
        // Stores the current epoch milliseconds as text. Calc.shouldUpdate and
        // Promotion.shouldUpdate read it back with Long.valueOf.
        updateOrCreate(key, Long.toString(System.currentTimeMillis()));
    }

    /**
     * Возвращает ключ для значения, которое храним
     * @return Ключ
     */
    String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Возвращает собственно значение
     * @return Значение
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    private String key;

    private String value;

}
