/*
 * Turns one JSON place entry into a location with source type "1", and orders locations by their
 * distance text. fromJson requires guid, name and dist, copies the address and coordinates when
 * present, and rounds coordinates to eight decimals through cutLocationStr. compareTo sorts blank
 * distances first and compares the rest by unit and number in compareDistance.
 */
package com.jalvotra.expenser.LocationService;

import org.json.JSONObject;

public class JiepangLocation extends WacaiLocation {
    /**
     * Set as mSourceType by the constructor; LocationCursor exposes it as the source column.
     */
    public static final String DEFAULT_SOURCE = "1";

    private JiepangLocation() {
        super();
        mSourceType = DEFAULT_SOURCE;
    }

    public static JiepangLocation fromJson(JSONObject obj) {
        JiepangLocation location = null;
        if (obj != null) {
            // If a field fails to convert, such as a non-numeric lat, the exception is printed and
            // the partly filled object is still returned.
            location = new JiepangLocation();
            try {
                if (obj.isNull("guid") || obj.isNull("name") || obj.isNull("dist")) {
                    location = null;
                } else {
                    location.mSourceId = obj.getString("guid");
                    location.mName = obj.getString("name");
                    location.mDistance = obj.getString("dist");
                    if (!obj.isNull("addr")) {
                        location.mAddress = obj.getString("addr");
                    }
                    if (!obj.isNull("lat")) {
                        location.mLat = cutLocationStr(obj.getDouble("lat"));
                    }
                    if (!obj.isNull("lon")) {
                        location.mLon = cutLocationStr(obj.getDouble("lon"));
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return location;
    }

    /**
     * Rounds half away from zero at the eighth decimal when the text shows at least eight
     * decimals. For example, -30.123456789 minus 0.000000005 gives about -30.123456794, which is
     * cut to -30.12345679. Values with fewer decimals are returned unchanged.
     */
    private static double cutLocationStr(double input) {
        double result = input;
        String strResult = Double.toString(input);
        int nPos = strResult.indexOf(".");
        if (nPos > 0 && nPos + 9 <= strResult.length()) {
            // 四舍五入一下
            result += input < 0 ? -0.000000005 : 0.000000005;
            strResult = Double.toString(result);
            nPos = strResult.indexOf(".");
            if (nPos > 0 && nPos + 9 <= strResult.length()) {
                result = Double.parseDouble(strResult.substring(0, nPos + 9));
            }
        }

        return result;
    }

    /**
     * A blank own distance sorts first; two blank distances compare equal.
     */
    @Override
    public int compareTo(WacaiLocation another) {
        if (mDistance == null || mDistance.equals("")) {
            return (another.mDistance == null || another.mDistance.equals("")) ? 0 : -1;
        }
        if (another.mDistance == null || another.mDistance.equals("")) {
            return 1;
        }

        return compareDistance(mDistance, another.mDistance);
    }

    /**
     * Uses the same unit rules as AibangLocation: "2km" against "500m" gives 1, and "120m" against
     * "80m" gives a positive result. A left value with neither unit, or with a number that cannot
     * be parsed, gives -1.
     */
    private int compareDistance(String left, String right) {
        if (left.contains("km")) {
            if (!right.contains("km")) {
                return 1;
            } else {
                String leftStr = left.replace("km", "").trim();
                String rightStr = right.replace("km", "").trim();

                try {
                    return Double.compare(Double.parseDouble(leftStr), Double.parseDouble(rightStr));

                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }

            }
        } else if (left.contains("m")) {
            if (!right.contains("m")) {
                if (right.contains("km")) {
                    return -1;
                } else {
                    return 1;
                }
            } else {
                String leftStr = left.replace("m", "").trim();
                String rightStr = right.replace("m", "").trim();

                try {
                    return Double.compare(Double.parseDouble(leftStr), Double.parseDouble(rightStr));

                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }
            }
        }
        return -1;
    }

}
