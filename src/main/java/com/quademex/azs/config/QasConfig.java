/*
 * Supplies fixed connection settings through IConfig as constant strings: a registration URL, a
 * temporary token and a WSDL URL with its own sap-client value. getInstance creates one instance
 * on its first call and returns it thereafter.
 */
package com.quademex.azs.config;

public class QasConfig implements IConfig {

    public static QasConfig getInstance() {
        if (mInstance == null) {
            mInstance = new QasConfig();
        }
        return mInstance;
    }

    @Override
    public String getConnectionRegistrationURL() {
        return "https://mobile-gateway.example/cli/iarelayserver/smp.qas/odata/applications/latest/com.example.app/Connections";
    }

    @Override
    public String getTemporaryToken() {
        return "QAS_TEMPORARY_TOKEN";
    }

    @Override
    public String getWSDLURL() {
        return "https://mobile-gateway.example/cli/iarelayserver/smp.qas/com.example.app/sap/bc/srt/scs/sap/z_loy_mobile_ws?sap-client=500";
    }

    private static QasConfig mInstance;

}
