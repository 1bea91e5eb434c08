/*
 * Supplies one fixed set of connection settings (registration URL, temporary token and WSDL URL)
 * as constant strings through the IConfig methods. getInstance creates a single instance on its
 * first call and returns that same object afterwards.
 */
package com.quademex.azs.config;

public class DevConfig implements IConfig {

    public static DevConfig getInstance() {
        if (mInstance == null) {
            mInstance = new DevConfig();
        }
        return mInstance;
    }

    @Override
    public String getConnectionRegistrationURL() {
        return "https://mobile-gateway.example/cli/iarelayserver/smp.dev/odata/applications/latest/com.example.app/Connections";
    }

    @Override
    public String getTemporaryToken() {
        return "DEV_TEMPORARY_TOKEN";
    }

    @Override
    public String getWSDLURL() {
        return "https://mobile-gateway.example/cli/iarelayserver/smp.dev/com.example.app/sap/bc/srt/scs/sap/z_loy_mobile_ws?sap-client=300";
    }

    private static DevConfig mInstance;

}
