package com.quademex.azs.data;

import org.ksoap2.serialization.SoapObject;

/**
 * Calculator rates read from Cache, with hard-coded fallbacks used until the service has supplied
 * values.
 */
public class Calc {

    /** Интервал обновления, в часах */
    private static final int UPDATE_INTERVAL_IN_HOURS = 24;

    /** Значения по умолчанию */
    private static final float DEFAULT_NUMBER_GOODS = 0.3f;
    private static final float DEFAULT_NUMBER_FUEL = 0.1f;
    private static final float DEFAULT_NUMBER_PREMIUM_FUEL = 0.15f;

    /**
     * Возвращаем значение для заданного ключа, или значение по умолчанию.
     *
     * @param name Название числа
     * @param defaultNumber Значение по умолчанию
     * @return Число от 0 до 1
     */
    private static float getValueByNameAndDefault(String name, float defaultNumber) {
        Cache cache = Cache.getCacheForKey(name);
        // A stored value that is not a number throws NumberFormatException here instead of falling
        // back to the default.
        if (cache != null) return Float.parseFloat(cache.getValue());
        return defaultNumber;
    }

    /**
     * Стиу
     * @return Число от 0 до 1
     */
    public static float getGoodsNumber() {
        return getValueByNameAndDefault(Cache.CALC_STIU, DEFAULT_NUMBER_GOODS);
    }

    /**
     * Бензин
     * @return Число от 0 до 1
     */
    public static float getFuelNumber() {
        return getValueByNameAndDefault(Cache.CALC_FUEL, DEFAULT_NUMBER_FUEL);
    }

    /**
     * Бренд
     * @return Число от 0 до 1
     */
    public static float getPremiumFuelNumber() {
        return getValueByNameAndDefault(Cache.CALC_PREMIUM_FUEL, DEFAULT_NUMBER_PREMIUM_FUEL);
    }

    /**
     * Функция обновляет свои параметры по ответу сервиса
     * @param response -- ответ Сервиса
     */
    public static void updateNumbersFromServiceResponse(SoapObject response) {
        SoapObject rates = (SoapObject) response.getProperty("RATE");
        if (rates != null) {
            // Only non-empty strings overwrite the cache, so blank fields keep the previous value.
            // With several RATE entries, the last non-empty one wins.
            for (int i = 0; i < rates.getPropertyCount(); i++) {
                SoapObject rate = (SoapObject) rates.getProperty(i);
                String stiu = rate.getPrimitivePropertyAsString("STIU");
                if (stiu.length() > 0) Cache.updateOrCreate(Cache.CALC_STIU, stiu);
                String brand = rate.getPrimitivePropertyAsString("BRAND");
                if (brand.length() > 0) Cache.updateOrCreate(Cache.CALC_PREMIUM_FUEL, brand);
                String regular = rate.getPrimitivePropertyAsString("REGULAR");
                if (regular.length() > 0) Cache.updateOrCreate(Cache.CALC_FUEL, regular);
            }
        }
    }

    /** Функция сообщает -- надо ли обновлять -- каждые 24 часа */
    public static boolean shouldUpdate() {
        Cache cacheRecord = Cache.getCacheForKey(Cache.CALC_NUMBERS_UPDATED);
        // Integer division truncates the hours, so an update is due once 24 full hours have passed.
        return cacheRecord == null ||
                ((System.currentTimeMillis() - Long.valueOf(cacheRecord.getValue())) / 1000 / 3600 >= UPDATE_INTERVAL_IN_HOURS);
    }

}
