/*
 * Builds the "createClientData" registration request from the data stored on the User singleton.
 * It returns the status in the first STAT entry of the reply and keeps that entry's description as
 * the error text. Agreement flags go out as "Y" or "N". Integer flags are sent only when they are
 * 0 or 1, and married status only when it is 1 or 2, so any other value leaves the property out.
 * Fuel type, region, address parts and flat are added only when present.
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

public class RegisterAsyncTask extends BnRequestTask implements IRequestProcess {
	public static final int REGISTER_SUCCESS = 100;
	public static final int REGISTER_FAIL_CARD_SYNTAX = 210; // код карты - некорректные данные
	public static final int REGISTER_FAIL_EMAIL_SYNTAX = 110;
	public static final int REGISTER_FAIL_PASSWORD_LENGTH = 120;
	public static final int REGISTER_FAIL_CARD_BLOCKED = 220; // карта заблокирована
	public static final int REGISTER_FAIL_CARD_CANNOT_BE_USED = 230; // карта скомпрометирована, не может быть использована
	public static final int REGISTER_FAIL_CARD_TAKEN = 240; // карта используется одним из клиентов Кнопка вернется на страрницу ввода email и пароля с сообщением об ошибке.
	public static final int REGISTER_FAIL_CARD_LIMIT_TRY = 260; // попыток изменения данных меньше 3
	public static final int REGISTER_FAIL_CARD_LIMIT_DAY = 270; // в этот день превышено количество ошибок
	public static final int REGISTER_FAIL_EMAIL_TAKEN = 150;
	public static final int REGISTER_FAIL_UNKNOWN = 160;

	public RegisterAsyncTask(IUserCallback callback) {
		super(callback, "createClientData", User.getInstance().getToken());
	}

	// Public members
	@Override
	public void prepareRequest(SoapObject request) {
		// INIT REQUEST
		User user = User.getInstance();
        request.addProperty("AEMAIL", user.getAgreeEmail() ? "Y" : "N" );
		request.addProperty("APDATA", user.getAgreePersonalData() ? "Y" : "N" );
		// A value other than 1 or 0 leaves BASHLOY out of the request entirely; CHILD and COMPLOY
		// below follow the same pattern.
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
		request.addProperty("CNUM", user.getCnum());
		if (user.getCompetitorMember() == 1) {
			request.addProperty("COMPLOY", "Y");
		} else if (user.getCompetitorMember() == 0) {
			request.addProperty("COMPLOY", "N");
		}
		request.addProperty("EMAIL", user.getEmail());
		request.addProperty("FNAME", user.getFirstname());
		request.addProperty("GENDER", user.getGender());
		request.addProperty("LNAME", user.getLastname());
		request.addProperty("MNAME", user.getMiddlename());
		// MSTAT is sent as the integer itself, 1 or 2; a value such as 0 sends nothing.
		if (user.getMarriedStatus() == 2) {
			request.addProperty("MSTAT", 2);
		} else if (user.getMarriedStatus() == 1) {
			request.addProperty("MSTAT", 1);
		}
		request.addProperty("MTEL", user.getPhoneNumber());
		request.addProperty("PASSWD", user.getPassword());
		request.addProperty("PCNUM1", user.getCvcCode());
		request.addProperty("SMS_CODE", user.getSmsCode());
		request.addProperty("POST", user.getZipCode());
		// The fuel type is wrapped in a nested SoapObject with a single "item" entry, so PTYPE
		// goes out as a list of one element; length() is called here, so getInternalFuel must not
		// return null.
		if (user.getInternalFuel().length() > 0) {
			SoapObject fuels = new SoapObject();
			fuels.addProperty("item", user.getInternalFuel());
			request.addProperty("PTYPE", fuels);
		}
		if (user.getRegion() != null) {
			request.addProperty("REGIONID", user.getRegion().getIdString());
		}
		// For both town and street the id is sent whenever the object exists, while the name
		// follows only when it is not empty.
		City town = user.getLegacyTown();
		if (town != null) {
			String townID = town.getId();
			String townName = town.getName();
			request.addProperty("TOWNID", townID);
			if (!TextUtils.isEmpty(townName)) {
				request.addProperty("TOWN", townName);
			}
		}
		Street street = user.getLegacyStreet();
		if (street != null) {
			String streetID = street.getId();
			String streetName = street.getName();
			request.addProperty("STREETID", streetID);
			if (!TextUtils.isEmpty(streetName)) {
				request.addProperty("STREET", streetName);
			}
		}
		// Legacy house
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
		if (user.getFlat() != null) {
			request.addProperty("FLAT", user.getFlat());
		}


		// VSTAT is fixed at 1, and REGID carries the same getToken value that was passed to the
		// base constructor.
		request.addProperty("VSTAT", 1);
		request.addProperty("REGID", user.getToken());
	}

	@Override
	public int postExecute(SoapObject result) {
		// Handle result
		int registerStatus;
        SoapObject statusArray = (SoapObject)result.getProperty("STAT");
        SoapObject status = (SoapObject)statusArray.getProperty(0);
		// CODE is trimmed before parsing, so a padded value such as " 110" still parses; a
		// non-numeric value throws NumberFormatException.
		registerStatus = Integer.valueOf(status.getPrimitivePropertyAsString("CODE").trim());
		String errorDescription = status.getPrimitivePropertyAsString("DESC").trim();
		setErrorDescription(errorDescription);
		return registerStatus;
	}
}
