package com.quademex.azs.config;

public class Config {

    /** Возвращает текущую конфигурацию (боевую) */
    public static IConfig getInstance() {
        // All callers get the production settings; returning another IConfig here switches the
        // whole app.
        return ProdConfig.getInstance();
    }

}
