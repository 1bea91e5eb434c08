/*
 * Supplies fixed connection settings through IConfig, differing from DevConfig only in the
 * application path of both URLs and the sap-client value of the WSDL URL. getInstance builds one
 * instance on its first call and reuses it afterwards.
 */
package com.quademex.azs.config;

public class DevCopyProd implements IConfig {

    public static DevCopyProd getInstance() {
        if (mInstance == null) {
            mInstance = new DevCopyProd();
        }
        return mInstance;
    }

    @Override
    public String getConnectionRegistrationURL() {
        return "https://mobile-gateway.example/cli/iarelayserver/smp.dev/odata/applications/latest/test.example.app/Connections";
    }

    @Override
    public String getTemporaryToken() {
        return "DEV_TEMPORARY_TOKEN";
    }

    @Override
    public String getWSDLURL() {
        return "https://mobile-gateway.example/cli/iarelayserver/smp.dev/test.example.app/sap/bc/srt/scs/sap/z_loy_mobile_ws?sap-client=900";
    }

    private static DevCopyProd mInstance;

}
