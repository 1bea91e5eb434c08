/*
 * Supplies connection settings through IConfig using the same registration and WSDL URLs as
 * QasConfig but an empty temporary token. getInstance creates a single instance lazily and returns
 * it on every later call.
 */
package com.quademex.azs.config;

public class TestConfig implements IConfig {

    public static TestConfig getInstance() {
        if (mInstance == null) {
            mInstance = new TestConfig();
        }
        return mInstance;
    }

    @Override
    public String getConnectionRegistrationURL() {
        return "https://mobile-gateway.example/cli/iarelayserver/smp.qas/odata/applications/latest/com.example.app/Connections";
    }

    @Override
    public String getTemporaryToken() {
        return "";
    }

    @Override
    public String getWSDLURL() {
        return "https://mobile-gateway.example/cli/iarelayserver/smp.qas/com.example.app/sap/bc/srt/scs/sap/z_loy_mobile_ws?sap-client=500";
    }

    private static TestConfig mInstance;

}
