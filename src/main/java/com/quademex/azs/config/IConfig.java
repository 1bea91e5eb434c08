package com.quademex.azs.config;

/**
 * Each environment implements this, and Config.getInstance decides which one the app uses.
 */
public interface IConfig {

    /** Возвращает URL регистрации  */
    public String getConnectionRegistrationURL();

    /** Возвраащает токен регистрации приложения в SMP */
    public String getTemporaryToken();

    /** Возвращает WSDL сервиса */
    public String getWSDLURL();

}
