/*
 * Supplies fixed connection settings through IConfig as constant strings; Config.getInstance
 * returns this class's instance, so these are the URLs and token that callers of Config receive.
 * getInstance creates the object lazily and keeps returning it.
 */
package com.quademex.azs.config;

public class ProdConfig implements IConfig {

    public static ProdConfig getInstance() {
        if (mInstance == null) {
            mInstance = new ProdConfig();
        }
        return mInstance;
    }

    @Override
    public String getConnectionRegistrationURL() {
        return "https://mobile-gateway.example/cli/iarelayserver/smp.prod/odata/applications/latest/com.example.app/Connections";
    }

    @Override
    public String getTemporaryToken() {
        return "PROD_TEMPORARY_TOKEN";
    }

    @Override
    public String getWSDLURL() {
        return "https://mobile-gateway.example/cli/iarelayserver/smp.prod/com.example.app/sap/bc/srt/scs/sap/z_loy_mobile_ws?sap-client=900";
    }

    private static ProdConfig mInstance;

}
