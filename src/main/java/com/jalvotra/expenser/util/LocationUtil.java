/*
 * Turns a latitude and longitude into a city and street address and writes them to the static
 * fields MyApp.s_city and MyApp.s_addr for the rest of the app to read. intGeoAddr uses the
 * platform Geocoder. initGoogleLocation sends an HTTP GET to a maps geocoding URL, reads the XML
 * reply into one string, and picks out tag contents with getFieldValue by plain substring search.
 * Both return whether a result was stored, and they share the same static fields, so the last call
 * to finish decides what those fields hold.
 */
package com.jalvotra.expenser.util;

import android.location.Address;
import android.location.Geocoder;

import com.jalvotra.expenser.MyApp;
import com.jalvotra.expenser.frame.Frame;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

public class LocationUtil {

	public static boolean intGeoAddr(double lat, double lon, boolean initCity) {
		Geocoder gc = new Geocoder(Frame.getInstance().getAppContext(),
				Locale.getDefault());
		List<Address> lstAddr = null;

		try {
			// Asks for at most one result, and only the first address is used.
			lstAddr = gc.getFromLocation(lat, lon, 1);
		} catch (Exception e) {
			// Any failure from the geocoder returns false before either static field is touched.
			return false;
		}

		if (lstAddr == null || lstAddr.size() <= 0)
			return false;

		Address addr = lstAddr.get(0);
		String city = addr.getLocality();

		// s_city is assigned even when the locality is null.
		if (initCity) {
			MyApp.s_city = city;
		}

		// s_addr changes only when a non-empty thoroughfare exists. Otherwise the earlier address
		// stays in place.
		if (addr.getThoroughfare() != null
				&& !addr.getThoroughfare().equals("")) {
			// The parts are joined without separators. A null sub-thoroughfare is left out.
			MyApp.s_addr = addr.getLocality() + addr.getThoroughfare()
					+ (addr.getSubThoroughfare() != null ? addr.getSubThoroughfare() : "");
		}

		return true;
	}

	public static boolean initGoogleLocation(double latitude, double longitude,
			boolean bAddLocation) {

		boolean bParseSuccess = false;
		HttpURLConnection conn = null;
		BufferedReader reader = null;

		try {
			URL url = new URL("http://maps.google.com/maps/geo?q="
					+ Double.toString(latitude) + ","
					+ Double.toString(longitude)
					+ "&output=xml&oe=utf8&hl=zh_CN&sensor=true"
					+ "&key=2130968921");
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			// Reads time out after 10 * 1000 ms, which is 10 seconds.
			conn.setReadTimeout(10 * 1000);
			conn.connect();

			try {
				reader = new BufferedReader(
						new InputStreamReader(conn.getInputStream(), "UTF-8"));

				StringBuffer sb = new StringBuffer("");
				String line;

				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				if (null != sb) {

					// CountryNameCode
					String countryCode = getFieldValue(sb.toString(),
							"<CountryNameCode>", "</CountryNameCode>");

					// LocalityName
					String localityName = getFieldValue(sb.toString(),
							"<LocalityName>", "</LocalityName>");

					// For a "CN" country code the address is built from locality, dependent
					// locality and thoroughfare. Any missing tag adds "" because getFieldValue
					// returns an empty string.
					if (null != countryCode
							&& countryCode.equalsIgnoreCase("CN")) {

						// DependentLocalityName
						String administrativeAreaName = getFieldValue(
								sb.toString(), "<DependentLocalityName>",
								"</DependentLocalityName>");

						// ThoroughfareName
						String thoroughfareName = getFieldValue(sb.toString(),
								"<ThoroughfareName>", "</ThoroughfareName>");

						MyApp.s_addr = localityName + administrativeAreaName
								+ thoroughfareName;

					} else {

						// SubAdministrativeAreaName
						String administrativeAreaName = getFieldValue(
								sb.toString(), "<SubAdministrativeAreaName>",
								"</SubAdministrativeAreaName>");

						// Outside that branch, the city comes from SubAdministrativeAreaName and
						// the address is the whole <address> text.
						localityName = administrativeAreaName;

						// address
						String address = getFieldValue(sb.toString(),
								"<address>", "</address>");

						MyApp.s_addr = address;
					}

					if (bAddLocation) {
						MyApp.s_city = localityName;
					}
					// Success is reported even if every tag was missing, which leaves empty
					// strings in the fields.
					bParseSuccess = true;
				}

			} catch (Exception e) {
				// The inner catch covers reading and parsing. The outer catch covers URL and
				// connection failures. In both cases false is returned.
				bParseSuccess = false;
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Reader and connection are closed whether the request succeeded or failed.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bParseSuccess;
	}

	/**
	 * Returns the text between the first opening tag and the first closing tag. For "<a>x</a>"
	 * with "<a>" and "</a>" the result is "x". If either tag is absent it returns "", and if the
	 * closing tag comes before the end of the opening tag, substring throws.
	 */
	private static String getFieldValue(String originStr, String firstElement,
			String secondElement) {

		String value = "";
		if (!originStr.contains(firstElement)
				|| !originStr.contains(secondElement)) {
			return value;
		}

		value = originStr.substring(
				originStr.indexOf(firstElement) + firstElement.length(),
				originStr.indexOf(secondElement));

		if (null == value) {
			value = "";
		}
		return value;
	}
}
