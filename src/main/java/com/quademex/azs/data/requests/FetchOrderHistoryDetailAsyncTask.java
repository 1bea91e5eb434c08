/*
 * Loads the detail of one transaction identified by a ticket string. On code 100 the ES_HEADER
 * structure goes to TransactionHistoryDetail.parseResponse, and the first rows of the fuel and
 * goods tables, when present, go to their own parsers. Code 120 clears the stored detail.
 * ACCESS_TOKEN_TIMED_OUT logs the user in again and repeats the lookup with the same ticket
 * through User.fetchOrderHistoryDetail.
 */
package com.quademex.azs.data.requests;

import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.TransactionHistoryDetail;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_request_task.IRequestProcess;

import org.ksoap2.serialization.SoapObject;

public class FetchOrderHistoryDetailAsyncTask extends BnRequestTask implements IRequestProcess {

    /**
     * These constants have the same names and values as those in FetchOrderHistoryAsyncTask: 100
     * means data was returned and 120 means an empty result.
     */
    public static final int FETCH_ORDER_HISTORY_SUCCESS = 100;
    public static final int FETCH_ORDER_HISTORY_SUCCESS_EMPTY = 120;

    private final String mTicket;

    public FetchOrderHistoryDetailAsyncTask(IUserCallback caller, String ticket) {
        super(caller, "getTransDet", User.getInstance().getToken());
        this.mTicket = ticket;
    }

    @Override
    public void prepareRequest(SoapObject request) {
        request.addProperty("IV_ATOKEN", User.getInstance().getAccessToken());
        request.addProperty("IV_TICKET", mTicket);
    }

    @Override
    public int postExecute(SoapObject response) {

        SoapObject stat = (SoapObject) response.getProperty("ET_STAT");
        SoapObject entity = (SoapObject) stat.getProperty(0);
        int code = Integer.parseInt(entity.getPrimitivePropertyAsString("CODE").trim());

        if (code == FETCH_ORDER_HISTORY_SUCCESS) {
            TransactionHistoryDetail.parseResponse((SoapObject) response.getProperty("ES_HEADER"));

            // разбираем таблицы горючего и товаров, если они не пустые
            SoapObject fuel_tab = (SoapObject) response.getProperty("ET_FUEL");
            SoapObject goods_tab = (SoapObject) response.getProperty("ET_GOODS");

            // Either table may come back empty, and checking getPropertyCount first avoids reading
            // a row 0 that does not exist. Only row 0 of each table is parsed, so a goods table
            // with three rows passes only its first row to parseGoodsResponse.
            if (fuel_tab.getPropertyCount() > 0) {
                TransactionHistoryDetail.parseFuelResponse((SoapObject) fuel_tab.getProperty(0));
            }
            if (goods_tab.getPropertyCount() > 0) {
                TransactionHistoryDetail.parseGoodsResponse((SoapObject) goods_tab.getProperty(0));
            }
        } else if (code == FETCH_ORDER_HISTORY_SUCCESS_EMPTY) {
            TransactionHistoryDetail.clearDetail();
        } else if (code == ACCESS_TOKEN_TIMED_OUT) {
            User.getInstance().login(((requestCode, resultCode, message) -> {
                if (resultCode == FetchDataAsyncTask.USER_DATA_LOAD_SUCCESS) {
                    User.getInstance().fetchOrderHistoryDetail(getCallback(), mTicket);
                } else {
                    User.getInstance().logOut();
                    getCallback().dataUpdated(requestCode, AUTH_TOKEN_TIMED_OUT, "User credentials changed!");
                }
            }));
        }


        return code;
    }
}
