/*
 * Registers this installation with the SOAP service by sending the platform, push token, app
 * version and local time zone. BnRequestTask builds the request through prepareRequest before the
 * background call, then passes the reply to postExecute, whose returned code reaches the callback
 * as its error code.
 */
package com.quademex.azs.data.requests;

import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_request_task.IRequestProcess;

import java.util.Date;
import java.util.TimeZone;

import org.ksoap2.serialization.SoapObject;

public class UpdateInstallationAsyncTask extends BnRequestTask implements IRequestProcess {

    private final String mVersion;

    public UpdateInstallationAsyncTask(IUserCallback callback, String version) {
        super(callback, ACTION_UPDATE_INSTALLATION, User.getInstance().getToken());
        mVersion = version;
    }

    /**
     * Builds the zone as whole hours from the current offset in minutes. For example, +180 minutes
     * gives "UTC+3", -300 gives "UTC-5", and +330 (hours 5, mins 30) gives "UTC+53".
     */
    private String makeTimezoneString() {
        TimeZone tz = TimeZone.getDefault();
        Date currTime = new Date();
        int timeDiff = tz.getOffset(currTime.getTime()) / 1000 / 60;
        int hours = timeDiff / 60;
        int mins = timeDiff % 60;
        String timeInMasterFormat = (hours >= 0 ? "UTC+" : "UTC") + Integer.toString(hours);
        if (mins == 30) {
            timeInMasterFormat += "3";
        }
        return timeInMasterFormat;
    }

    @Override
    public void prepareRequest(SoapObject request) {
        request.addProperty("PLTFM", "Android");
        request.addProperty("REGID", User.getInstance().getToken());
        request.addProperty("VER", mVersion);
        request.addProperty("TMZN", makeTimezoneString());
    }

    @Override
    public int postExecute(SoapObject answer) {
        SoapObject status = (SoapObject) answer.getProperty("STAT");
        SoapObject response = (SoapObject) status.getProperty(0);

        String rcode = response.getPrimitivePropertyAsString("CODE").trim();
        int errorCode = Integer.valueOf(rcode);

        String rdesc = response.getPrimitivePropertyAsString("DESC").trim();
        setErrorDescription(rdesc);

        return errorCode;
    }
}
