/*
 * Persists fuel-station records in a local SQLite table through Sugar ORM and rebuilds them from
 * two server formats: a JSON array that replaces the whole table, and a SOAP result that replaces
 * only the stations it names. Readers query the table through listAllActive or getFiltered.
 * getFiltered turns the static filter keys stored by applyFilters into a SQL where clause.
 * getFilterData builds the matching key and label lists for the filter UI from string resources
 * and regions. shouldUpdate and getLastUpdatedAt tell callers when a refresh is due and how recent
 * the stored data is.
 */
package com.quademex.azs.data;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.quademex.azs.MainActivity;
import com.quademex.azs.R;
import com.quademex.azs.lib.bn_utils.BnUtils;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

@SuppressWarnings({"RedundantCast", "Convert2Diamond"})
public class Station extends SugarRecord {

	public static final int STATION_CLOSED = 0;
	public static final int STATION_ACTIVE = 1;

	public static final int UPDATE_INTERVAL_IN_HOURS = 2;

	// Looks up the string resource named "station_dict_" plus the property, so "ai95" resolves
	// through "station_dict_ai95"; getFilterData relies on one such resource for each filter key.
	public static String getNameFromProperty(Context context, String property) {
		return context.getString(BnUtils.getResourceId("station_dict_" + property, R.string.class));
	}

	// geoX is used as latitude and geoY as longitude, matching how parseResponse fills them from
	// "latitude" and "longitude".
	public Location getLocation() {
		Location l = new Location("");
		l.setLatitude(geoX);
		l.setLongitude(geoY);
		return l;
	}

	// Holds STATION_CLOSED or STATION_ACTIVE; listAllActive and getFiltered select rows where this
	// column equals 1.
	@SuppressWarnings("UnusedDeclaration")
	int active;
	// Server-supplied change stamp, read from UPDATED_AT or "chdat"; getLastUpdatedAt returns the
	// largest one stored.
	long updatedAt;
	long createdAt;
	String azsId;
	String number;
	long regionId;
	String address;
	String techBreak;
	boolean ai98;
	boolean ai95;
	boolean ai95e6;
	boolean ai92;
	boolean ai100;
	boolean gaz;
	boolean dt;
	boolean hour24;
	boolean shop;
	boolean cafe;
	boolean wc;
	boolean carwash;
	boolean atm;
	boolean wifi;
	boolean terminal;

	boolean autoStation;
	boolean promotions;
	boolean discounts;

	boolean mir;
	boolean visa;
	boolean mastercard;
	boolean fuelCard;
	boolean yandexGasStation;

	boolean atum92;
	boolean atum95;
	boolean atum95e6;

	// Latitude in decimal degrees.
	double geoX;
	// Longitude in decimal degrees.
	double geoY;

	String phone;

	public void setActive(int active) {
		this.active = active;
	}

	public int getActive() {
		return active;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setAzsId(String azsId) {
		this.azsId = azsId;
	}

	public String getAzsId() {
		return azsId;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public void setRegionId(long regionId) {
		this.regionId = regionId;
	}

	public long getRegionId() {
		return regionId;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void setTechBreak(String techBreak) {
		this.techBreak = techBreak;
	}

	public String getTechBreak() {
		return techBreak;
	}

	public void setAi98(boolean ai98) {
		this.ai98 = ai98;
	}

	public boolean isAi98() {
		return ai98;
	}

	public void setAi95(boolean ai95) {
		this.ai95 = ai95;
	}

	public boolean isAi95() {
		return ai95;
	}

	public void setAi95e6(boolean ai95e6) { this.ai95e6 = ai95e6; }

	public boolean isAi95e6() { return ai95e6; }

	public void setAi92(boolean ai92) {
		this.ai92 = ai92;
	}

	public boolean isAi92() {
		return ai92;
	}

	public void setAi100(boolean ai100) {
		this.ai100 = ai100;
	}

	public boolean isAi100() {
		return ai100;
	}

	public void setGaz(boolean gaz) {
		this.gaz = gaz;
	}

	public boolean isGaz() {
		return gaz;
	}

	public void setDt(boolean dt) {
		this.dt = dt;
	}

	public boolean isDt() {
		return dt;
	}

	public void setHour24(boolean hour24) {
		this.hour24 = hour24;
	}

	public boolean isHour24() {
		return hour24;
	}

	public void setShop(boolean shop) {
		this.shop = shop;
	}

	public boolean isShop() {
		return shop;
	}

	public void setCafe(boolean cafe) {
		this.cafe = cafe;
	}

	public boolean isCafe() {
		return cafe;
	}

	public void setWc(boolean wc) {
		this.wc = wc;
	}

	public boolean isWc() {
		return wc;
	}

	public void setCarwash(boolean carwash) {
		this.carwash = carwash;
	}

	public boolean isCarwash() {
		return carwash;
	}

	public void setAtm(boolean atm) {
		this.atm = atm;
	}

	public boolean isAtm() {
		return atm;
	}

	public void setWifi(boolean wifi) {
		this.wifi = wifi;
	}

	public boolean isWifi() {
		return wifi;
	}

	public void setTerminal(boolean terminal) {
		this.terminal = terminal;
	}

	public boolean isTerminal() {
		return terminal;
	}

	public void setAutoStation(boolean autoStation) { this.autoStation = autoStation; }

	public boolean isAutoStation() { return autoStation; }

	public void setPromotions(boolean promotions) { this.promotions = promotions; }

	public boolean isPromotions() { return promotions; }

	public void setDiscounts(boolean discounts) { this.discounts = discounts; }

	public boolean isDiscounts() { return discounts; }

	public void setMir(boolean mir) { this.mir = mir; }

	public boolean isMir() { return mir; }

	public void setVisa(boolean visa) { this.visa = visa; }

	public boolean isVisa() { return visa; }

	public void setMastercard(boolean mastercard) { this.mastercard = mastercard; }

	public boolean isMastercard() { return mastercard; }

	public void setFuelCard(boolean fuelCard) { this.fuelCard = fuelCard; }

	public boolean isFuelCard() { return fuelCard; }

	public void setYandexGasStation(boolean yandexGasStation) { this.yandexGasStation = yandexGasStation; }

	public boolean isYandexGasStation() { return yandexGasStation; }

	public void setAtum92(boolean atum92) { this.atum92 = atum92; }

	public boolean isAtum92() { return atum92; }

	public void setAtum95(boolean atum95) { this.atum95 = atum95; }

	public boolean isAtum95() { return atum95; }

	public void setAtum95e6(boolean atum95e6) { this.atum95e6 = atum95e6; }

	public boolean isAtum95e6() { return atum95e6; }

	public void setGeoX(double geoX) {
		this.geoX = geoX;
	}

	public double getGeoX() {
		return geoX;
	}

	public void setGeoY(double geoY) {
		this.geoY = geoY;
	}

	public double getGeoY() {
		return geoY;
	}

	public void setPhone(String phone) { this.phone = phone; }

	public String getPhone() { return phone; }

	// Only the exact string "0" gives false, so "1", "" or "yes" all give true; a null argument
	// throws instead of returning.
	public static boolean stringToBool(String string) {
		return !string.equals("0");
	}

	// Empties the table before parsing, so after this call the table holds only the rows parsed
	// from this array.
	public static void synchronizeDataFromJSONArray(JSONArray jsonArray) {
		deleteAll(Station.class);

		Collection<Station> sugarRecords = new ArrayList<Station>();

		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject object = jsonArray.getJSONObject(i);
				Station station = new Station();

				// ACTIVE, UPDATED_AT and AZS_ID are read before the emptiness checks, so a missing
				// key here throws JSONException and ends parsing at this element.
				station.setActive(object.getInt("ACTIVE"));
				station.setUpdatedAt(object.getLong("UPDATED_AT"));
				station.setAzsId(object.getString("AZS_ID"));

				// Entries with an empty AZS_ID or NUMBER are skipped without error, and parsing
				// continues with the next element.
				if (station.getAzsId().length() != 0) {
					station.setNumber(object.getString("NUMBER"));

					if (station.getNumber().length() != 0) {
						station.setRegionId(object.getLong("REGION_ID"));
						station.setAddress(object.getString("ADDRESS"));
						station.setTechBreak(object.getString("TECH_BREAK"));
						station.setAi100(stringToBool(object.getString("AI100")));
						station.setAi98(stringToBool(object.getString("AI98")));
						station.setAi95(stringToBool(object.getString("AI95")));
						station.setAi95e6(stringToBool(object.getString("AI95E6")));
						station.setAi92(stringToBool(object.getString("AI92")));
						station.setDt(stringToBool(object.getString("DT")));
						station.setGaz(stringToBool(object.getString("GAZ")));
						station.setHour24(stringToBool(object.getString("HOUR24")));
						station.setShop(stringToBool(object.getString("SHOP")));
						station.setCafe(stringToBool(object.getString("CAFE")));
						station.setWc(stringToBool(object.getString("WC")));
						station.setCarwash(stringToBool(object.getString("CARWASH")));
						station.setAtm(stringToBool(object.getString("ATM")));
						station.setWifi(stringToBool(object.getString("WIFI")));
						station.setTerminal(stringToBool(object.getString("TERMINAL")));

						station.setAutoStation(stringToBool(object.getString("AUTO_STATION")));
						station.setPromotions(stringToBool(object.getString("PROMOTIONS")));
						station.setDiscounts(stringToBool(object.getString("DISCOUNTS")));

						station.setMir(stringToBool(object.getString("MIR")));
						station.setVisa(stringToBool(object.getString("VISA")));
						station.setMastercard(stringToBool(object.getString("MASTERCARD")));
						station.setFuelCard(stringToBool(object.getString("FUEL_CARD")));
						station.setYandexGasStation(stringToBool(object.getString("YANDEX_GAS_STATION")));

						station.setGeoX(object.getDouble("GEO_X"));
						station.setGeoY(object.getDouble("GEO_Y"));

						station.setPhone(object.getString("PHONE"));

						station.setAtum92(stringToBool(object.getString("ATUM92")));
						station.setAtum95(stringToBool(object.getString("ATUM95")));
						station.setAtum95e6(stringToBool(object.getString("ATUM95E6")));

						sugarRecords.add(station);
					}
				}
			} catch (JSONException e) {
				Log.e("JSON", "JSONException " + e.getLocalizedMessage());
				// stop parsing, but still save what was read so far
				break;
			}
		}

		// Saves all collected stations in one transaction.
		saveInTx(sugarRecords);
	}

	// Kept out of the ORM mapping; applyFilters fills it and every later getFiltered call reads
	// it.
	@Ignore
	private static String[] mFilters;

	// Numeric filters are region ids and all others are boolean column names, each joined with
	// "and". For example {"ai95", "fuelCard", "12", "7"} gives "(ai95 = 1 and fuel_card = 1 and
	// region_id IN (12,7)) AND active = 1", so the chosen regions are alternatives while every
	// other key is required.
	public static List<Station> getFiltered() {
		// With no filters, every active station is returned.
		if (mFilters == null || mFilters.length == 0) {
			return listAllActive();
		} else {

			//noinspection CollectionWithoutInitialCapacity
			List<Station> result = new ArrayList<Station>();
			ArrayList<String> fuelFilters = new ArrayList<String>();
			ArrayList<String> regionFilters = new ArrayList<String>();

			for (String filter : mFilters) {
				if (BnUtils.isNumeric(filter)) regionFilters.add(filter);
				else fuelFilters.add(filter.replaceAll("(.)(\\p{Upper})", "$1_$2").toLowerCase() + " = 1");
			}

			// Region ids go into a single IN clause, so a station matches if it lies in any of the
			// chosen regions.
			if (regionFilters.size() > 0) fuelFilters.add("region_id IN (" + TextUtils.join(",", regionFilters) + ")");

			for (Object station : Select.from(Station.class).where("(" + TextUtils.join(" and ", fuelFilters) + ") AND active = 1")) {
				result.add((Station) station);
			}

			return result;
		}
	}

	public static void applyFilters(String[] filters) {
		mFilters = filters;
	}

	// Built on the first getFilterData call and reused for the rest of the process, so later calls
	// ignore their context and later region changes.
	private static ArrayList<HashMap<String, Object>> mFilterData;

	// Returns four groups in a fixed order: fuels, services, pay cards and regions. Each group is
	// a map with "header" (a section title), "value" (keys in the form getFiltered accepts) and
	// "name" (display labels in the same order as value).
	public static ArrayList<HashMap<String, Object>> getFilterData(final Context context) {
		if (mFilterData == null) {
			// These keys are field names in camelCase; getFiltered turns them into column names,
			// so each one must match a boolean field and have a station_dict_ string resource.
			final String[] fuel_types_names = new String[] { "ai92", "atum92", "ai95", "ai95e6", "atum95", "atum95e6", "ai98", "ai100", "dt", "gaz" };
			final String[] services_names = new String[] { "hour24", "shop", "cafe", "wc", "carwash", "atm", "terminal", "autoStation", "discounts" };
			final String[] pay_cards_names = new String[] { "mir", "visa", "mastercard", "fuelCard", "yandexGasStation" };

			final ArrayList<String> fuel_types_data = new ArrayList<String>();
			for (String key : fuel_types_names) fuel_types_data.add(getNameFromProperty(context, key));

			final ArrayList<String> services_data = new ArrayList<String>();
			for (String key : services_names) services_data.add(getNameFromProperty(context, key));

			final ArrayList<String> pay_cards_data = new ArrayList<String>();
			for (String key : pay_cards_names) pay_cards_data.add(getNameFromProperty(context, key));

			final ArrayList<String> regions_data_names = new ArrayList<String>();
			final ArrayList<String> regions_data_ids = new ArrayList<String>();

			// Offers only the regions reported as used, and falls back to every region when that
			// list is empty.
			for (Region region : Region.listAllUsed().size() == 0 ? Region.listAll(Region.class) : Region.listAllUsed()) {
				regions_data_names.add(region.getTitle());
				// Region ids are passed as decimal strings so that getFiltered's numeric check
				// routes them into the region IN clause.
				regions_data_ids.add(Long.toString(region.getId_()));
			}

			//noinspection CollectionWithoutInitialCapacity
			mFilterData = new ArrayList<HashMap<String, Object>>() {{
				add(new HashMap<String, Object>() {{
					put("header", context.getString(R.string.station_filter_oils));
					put("value", fuel_types_names);
					put("name", fuel_types_data.toArray(new String[fuel_types_names.length]));
				}});

				add(new HashMap<String, Object>() {{
					put("header", context.getString(R.string.station_filter_services));
					put("value", services_names);
					put("name", services_data.toArray(new String[services_names.length]));
				}});

				add(new HashMap<String, Object>() {{
					put("header", context.getString(R.string.station_filter_pay_cards));
					put("value", pay_cards_names);
					put("name", pay_cards_data.toArray(new String[pay_cards_names.length]));
				}});

				add(new HashMap<String, Object>() {{
					put("header", context.getString(R.string.station_filter_regions));
					put("value", regions_data_ids.toArray(new String[regions_data_ids.size()]));
					put("name", regions_data_names.toArray(new String[regions_data_ids.size()]));
				}});
			}};
		}

		return mFilterData;
	}

	// Returns true when no timestamp is cached under "petrol_stations_updated", or when the stored
	// value in epoch milliseconds is more than UPDATE_INTERVAL_IN_HOURS old. For example, exactly
	// 2.0 hours gives false and 2.5 hours gives true.
	public static boolean shouldUpdate() {
		Cache cache = Cache.getCacheForKey("petrol_stations_updated");

		if (cache != null) {
			double diffInHours = (double) (System.currentTimeMillis() - Long.valueOf(cache.getValue())) * 1.0 / 1000.0 / 3600.0;

			return diffInHours > UPDATE_INTERVAL_IN_HOURS;
		}

		return true;
	}

	// Applies a partial update. Every top-level property is one station carrying an SNUM and a
	// NAMEVAL list of name/value pairs. Existing rows whose azs_id appears in the response are
	// deleted, and the parsed stations are saved in their place. Rows for stations not named in
	// the response stay untouched.
	public static void parseResponse(SoapObject soapResultObject) {
		Collection<Station> stations = new ArrayList<Station>();
		List<String> azsIds = new ArrayList<String>();
		// MainActivity.DELTA_AZS receives the raw entry count, including entries dropped below.
		MainActivity.DELTA_AZS = soapResultObject.getPropertyCount();

		for (int i = 0; i < soapResultObject.getPropertyCount(); i++) {
			Station station = new Station();

			SoapObject data = (SoapObject) soapResultObject.getProperty(i);
			station.setNumber(data.getPrimitivePropertySafelyAsString("SNUM"));

			// Set when a coordinate cannot be parsed; the station is then not saved.
			boolean heavyErrors = false;
			SoapObject nameval = (SoapObject) data.getProperty("NAMEVAL");
			for (int n = 0, len1 = nameval.getPropertyCount(); n < len1; n++) {
				SoapObject data_prop = (SoapObject) nameval.getProperty(n);

				// Names are matched case-sensitively after trimming, and unknown names are
				// ignored. Flag fields become true only for the exact value Да, so any other value
				// or a missing pair leaves them false.
				String NAME = data_prop.getPrimitivePropertySafelyAsString("NAME").trim();
				String VALUE = data_prop.getPrimitivePropertySafelyAsString("VALUE").trim();

				if (NAME.equals("azs_id")) {
					station.setAzsId(VALUE);

					// The id is collected as soon as it is read, before this station is known to
					// be valid.
					azsIds.add(station.getAzsId());
				} else if (NAME.equals("ai100")) {
					station.setAi100(VALUE.equals("Да"));
				} else if (NAME.equals("ai92")) {
					station.setAi92(VALUE.equals("Да"));
				} else if (NAME.equals("ai95")) {
					station.setAi95(VALUE.equals("Да"));
				} else if (NAME.equals("ai95e6")) {
					station.setAi95e6(VALUE.equals("Да"));
				} else if (NAME.equals("ai98")) {
					station.setAi98(VALUE.equals("Да"));
				} else if (NAME.equals("atum92")) {
					station.setAtum92(VALUE.equals("Да"));
				} else if (NAME.equals("atum95")) {
					station.setAtum95(VALUE.equals("Да"));
				} else if (NAME.equals("atum95e6")) {
					station.setAtum95e6(VALUE.equals("Да"));
				} else if (NAME.equals("dt")) {
					station.setDt(VALUE.equals("Да"));
				} else if (NAME.equals("gaz")) {
					station.setGaz(VALUE.equals("Да"));
				} else if (NAME.equals("hour24")) {
					station.setHour24(VALUE.equals("Да"));
				} else if (NAME.equals("autost")) {
					station.setAutoStation(VALUE.equals("Да"));
				} else if (NAME.equals("promo")) {
					station.setPromotions(VALUE.equals("Да"));

					//noinspection IfCanBeSwitch
				} else if (NAME.equals("atm")) {
					station.setAtm(VALUE.equals("Да"));
				} else if (NAME.equals("cafe")) {
					station.setCafe(VALUE.equals("Да"));
				} else if (NAME.equals("carwash")) {
					station.setCarwash(VALUE.equals("Да"));
				} else if (NAME.equals("discounts")) {
					station.setDiscounts(VALUE.equals("Да"));
				} else if (NAME.equals("terminal")) {
					station.setTerminal(VALUE.equals("Да"));
				} else if (NAME.equals("shop")) {
					station.setShop(VALUE.equals("Да"));
				} else if (NAME.equals("wc")) {
					station.setWc(VALUE.equals("Да"));
				} else if (NAME.equals("wifi")) {
					station.setWifi(VALUE.equals("Да"));
				} else if (NAME.equals("latitude")) {
					try {
						// Accepts a comma as the decimal separator, so "55,75" is parsed as 55.75.
						station.setGeoX(Double.valueOf(VALUE.replace(",", ".")));
					} catch (Exception e) {
						heavyErrors = true;
						// Leaves the name/value loop at once, so pairs after a bad coordinate are
						// not read for this station.
						break;
					}
				} else if (NAME.equals("longitude")) {
					try {
						station.setGeoY(Double.valueOf(VALUE.replace(",", ".")));
					} catch (Exception e) {
						heavyErrors = true;
						break;
					}
				} else if (NAME.equals("fuel_card")) {
					station.setFuelCard(VALUE.equals("Да"));
				} else if (NAME.equals("yaz")) {
					station.setYandexGasStation(VALUE.equals("Да"));
				} else if (NAME.equals("mastercard")) {
					station.setMastercard(VALUE.equals("Да"));
				} else if (NAME.equals("visa")) {
					station.setVisa(VALUE.equals("Да"));
				} else if (NAME.equals("mir")) {
					station.setMir(VALUE.equals("Да"));
				} else if (NAME.equals("chdat")) {
					// Unlike the coordinates, a non-numeric "chdat" or "region" value is not
					// caught here. It propagates out of the method before any row is deleted or
					// saved.
					station.setUpdatedAt(Long.valueOf(VALUE));
				} else if (NAME.equals("region")) {
					station.setRegionId(Integer.valueOf(VALUE));
				} else if (NAME.equals("paddr")) {
					station.setAddress(VALUE);
				} else if (NAME.equals("ltel")) {
					station.setPhone(VALUE);
				} else if (NAME.equals("ofohours")) {
					station.setTechBreak(VALUE);
				} else if (NAME.equals("Status")) {
					// Only "N" or Нет mark the station closed, and any other value marks it
					// active. If no Status pair arrives, active keeps its default of 0, which
					// equals STATION_CLOSED.
					if (VALUE.equals("N") || VALUE.equals("Нет")) station.setActive(STATION_CLOSED);
					else station.setActive(STATION_ACTIVE);
				}
			}

			// A station is kept only if a "paddr" pair was seen and both coordinates parsed.
			if (station.getAddress() != null && !heavyErrors) stations.add(station);
		}

		// Builds one "?" per collected id, so three ids give "azs_id in (?,?,?)" with the ids
		// bound as arguments.
		String placeholders = TextUtils.join(",", Collections.nCopies(azsIds.size(), "?"));
		deleteAll(Station.class, "azs_id in (" + placeholders + ")", azsIds.toArray(new String[azsIds.size()]));
		// Saves the parsed stations in one transaction after the deletion.
		saveInTx(stations);
	}

	// Returns the newest updated_at among all stored rows, active or not, or 0 when the table is
	// empty.
	public static long getLastUpdatedAt() {
		Station station = Select.from(Station.class).orderBy("updated_at DESC").limit("1").first();
		return station != null ? station.updatedAt : 0;
	}

	public static List<Station> listAllActive() {
		return Select.from(Station.class).where("active = 1").list();
	}

}
