package com.quademex.azs.data;

/**
 * Each caller interprets the codes itself; Promotion treats resultCode 100 as success.
 */
public interface IUserCallback {
    /** Обратный вызов при получении ответа от сервера */
    public void dataUpdated(int httpStatus, int resultCode, String message);
}
