/*
 * Downloads the petrol station list and hands the PETROL_STATIONS table to Station.parseResponse
 * on code 100. No access token is sent, and LREAD is the only request field. Any other code is
 * returned without further handling.
 */
package com.quademex.azs.data.requests;

import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.Station;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_request_task.IRequestProcess;

import org.ksoap2.serialization.SoapObject;

public class FetchPetrolStationsAsyncTask extends BnRequestTask implements IRequestProcess {

    public static final int FETCH_PETROL_STATION_SUCCESS = 100;
    /**
     * The one-argument constructor sets this to zero. Any value not above zero, such as 0 or -1,
     * makes prepareRequest leave LREAD out of the request entirely.
     */
    private long mLastUpdatedAt;

    public FetchPetrolStationsAsyncTask(IUserCallback caller) {
        super(caller, "getPetrolStations", User.getInstance().getToken());
        this.mLastUpdatedAt = 0;
    }

    public FetchPetrolStationsAsyncTask(IUserCallback caller, long lastUpdatedAt) {
        super(caller, "getPetrolStations", User.getInstance().getToken());
        this.mLastUpdatedAt = lastUpdatedAt;
    }

    @Override
    public void prepareRequest(SoapObject request) {
        if (mLastUpdatedAt > 0) {
            request.addProperty("LREAD", mLastUpdatedAt);
        }
    }

    @Override
    public int postExecute(SoapObject response) {

        SoapObject entity = (SoapObject) ((SoapObject) response.getProperty("STAT")).getProperty(0);
        int code = Integer.parseInt(entity.getPrimitivePropertyAsString("CODE").trim());

        if (code == FETCH_PETROL_STATION_SUCCESS) {
            SoapObject petrolStations = (SoapObject) response.getProperty("PETROL_STATIONS");
            Station.parseResponse(petrolStations);
        }

        return code;
    }
}
