/*
 * Sends the stored user profile to the service and handles the reply. prepareRequest copies the
 * User singleton's fields into request properties and skips unset ones. postExecute parses the
 * status code. On success it promotes a pending new password to the saved password. On an
 * access-token timeout it logs in again and either retries the update or logs the user out. The
 * returned code always reaches the original callback through BnRequestTask.onPostExecute, so after
 * a timeout that callback can be called a second time by the re-login listener.
 */
package com.quademex.azs.data.requests;

import android.text.TextUtils;

import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.data.address.City;
import com.quademex.azs.data.address.House;
import com.quademex.azs.data.address.Street;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_request_task.IRequestProcess;

import org.ksoap2.serialization.SoapObject;

public class UpdateUserDataAsyncTask extends BnRequestTask implements IRequestProcess {

    /**
     * Reply code that confirms the data was written. This class compares it here before saving a
     * pending password change.
     */
    public static final int USER_UPDATE_SUCCESS = 100;

    public UpdateUserDataAsyncTask(IUserCallback callback) {
        super(callback, ACTION_UPDATE_CLIENT_DATA, User.getInstance().getToken());
    }

    @Override
    public int postExecute(SoapObject answer) {
        SoapObject status = (SoapObject) answer.getProperty("STAT");
        SoapObject response = (SoapObject) status.getProperty(0);

        String rcode = response.getPrimitivePropertyAsString("CODE").trim();
        int errorCode = Integer.valueOf(rcode);

        String rdesc = response.getPrimitivePropertyAsString("DESC").trim();
        setErrorDescription(rdesc);

        final User user = User.getInstance();
        // The new password is sent only when it is non-empty, so it is copied into the saved
        // password and cleared only after the server accepts it. Otherwise the old one stays
        // valid.
        if (errorCode == USER_UPDATE_SUCCESS) {
            if (user.getNewPassword().length() > 0) {
                // если смогли изменить пароль, то
                user.setPassword(user.getNewPassword());
                user.setNewPassword("");
                user.save();
            }
        } else if (errorCode == ACCESS_TOKEN_TIMED_OUT) {
            //User credentials changed
            user.login(
                    new IUserCallback() {
                        @Override
                        public void dataUpdated(int responseCode,
                                                int errorCode,
                                                String errorDescription) {
                            // Runs once the silent login finishes. If it succeeds, user.update
                            // starts a new update with the same callback. If it fails, the user is
                            // logged out and the callback gets ACCESS_TOKEN_TIMED_OUT with a fixed
                            // description.
                            if (errorCode == FetchDataAsyncTask.USER_DATA_LOAD_SUCCESS) {
                                // вошли тихонько, давай еще раз попробуем
                                user.update(getCallback());
                            } else {
                                user.logOut();
                                getCallback().dataUpdated(responseCode, ACCESS_TOKEN_TIMED_OUT, "User credentials changed!");
                            }
                        }
                    }
            );
        }

        return errorCode;
    }

    @Override
    public void prepareRequest(SoapObject request) {
        final User user = User.getInstance();
        request.addProperty("AEMAIL", (user.getAgreeEmail() ? "Y" : "N"));
        request.addProperty("ATOKEN", user.getAccessToken());
        request.addProperty("APDATA", (user.getAgreePersonalData() ? "Y" : "N"));
        if (user.getQuademexExMember() == 1) {
            request.addProperty("BASHLOY", "Y");
        } else if (user.getQuademexExMember() == 0) {
            request.addProperty("BASHLOY", "N");
        }
        request.addProperty("BDATE", user.getBirthdateInternal());
        if (user.getChild() == 1) {
            request.addProperty("CHILD", "Y");
        } else if (user.getChild() == 0) {
            request.addProperty("CHILD", "N");
        }
        if (user.getCompetitorMember() == 1) {
            request.addProperty("COMPLOY", "Y");
        } else if (user.getCompetitorMember() == 0) {
            request.addProperty("COMPLOY", "N");
        }
        request.addProperty("EMAIL", user.getEmail());
        request.addProperty("FLAT", user.getFlat());
        request.addProperty("FNAME", user.getFirstname());
        request.addProperty("GENDER", user.getGender());
        request.addProperty("LNAME", user.getLastname());
        request.addProperty("MNAME", user.getMiddlename());
        if (user.getMarriedStatus() == 2) {
            request.addProperty("MSTAT", 2);
        } else if (user.getMarriedStatus() == 1) {
            request.addProperty("MSTAT", 1);
        }
        request.addProperty("MTEL", user.getFullPhoneNumber());
        // OPASSWD carries the current password alongside the new one. Both are sent only while a
        // change is pending.
        if (user.getNewPassword().length() > 0) {
            request.addProperty("OPASSWD", user.getPassword());
            request.addProperty("PASSWD", user.getNewPassword());
        }
        request.addProperty("POST", user.getZipCode());

        // The fuel type is wrapped in a nested object with an "item" entry. It is skipped when
        // empty or when it holds "anyType{}", the text ksoap2 gives for an empty SoapObject.
        if (user.getInternalFuel().length() > 0 && !user.getInternalFuel().equals("anyType{}")) {
            SoapObject fuel_collection = new SoapObject();
            fuel_collection.addProperty("item", user.getInternalFuel());
            request.addProperty("PTYPE", fuel_collection);
        }

        if (user.getRegion() != null) {
            request.addProperty("REGIONID", user.getRegion().getIdString());
        }

        // For town and street, the ID is sent whenever the object exists, and the name only when
        // it is non-empty.
        final City city = user.getLegacyTown();
        if (city != null) {
            final String townID = city.getId();
            final String townName = city.getName();

            request.addProperty("TOWNID", townID);
            if (!TextUtils.isEmpty(townName)) {
                request.addProperty("TOWN", townName);
            }
        }

        final Street street = user.getLegacyStreet();
        if (street != null) {
            final String streetID = street.getId();
            final String streetName = street.getName();

            request.addProperty("STREETID", streetID);
            if (!TextUtils.isEmpty(streetName)) {
                request.addProperty("STREET", streetName);
            }

        }

        // HOUSE is sent whenever a house exists. BUILD and HOUSE2 are added only when set.
        if (user.getHouse() != null) {
            House house = user.getHouse();
            request.addProperty("HOUSE", house.getHouse());
            if (house.getBlock() != null) {
                request.addProperty("BUILD", house.getBlock());
            }

            if (house.getBuilding() != null) {
                request.addProperty("HOUSE2", house.getBuilding());
            }
        }
    }
}
