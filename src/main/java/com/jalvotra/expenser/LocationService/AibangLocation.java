/*
 * Turns one JSON place entry into a location with source type "2", and orders locations by their
 * distance text. fromJson requires id and name, copies the optional fields that are present,
 * rounds coordinates to eight decimals through cutLocationStr, and keeps only the first non-blank
 * space-separated phone number. compareTo puts blank distances first and passes the rest to
 * compareDistance, which compares numbers within the same unit.
 */
package com.jalvotra.expenser.LocationService;

import org.json.JSONObject;

public class AibangLocation extends WacaiLocation {
    /**
     * Set as mSourceType by the constructor; LocationCursor exposes it as the source column.
     */
    public static final String DEFAULT_SOURCE = "2";

    /**
     * Private, so instances come only from fromJson.
     */
    private AibangLocation() {
        super();
        mSourceType = DEFAULT_SOURCE;
    }

    public static AibangLocation fromJson(JSONObject obj) {
        AibangLocation location = null;
        if (obj != null) {
            location = new AibangLocation();
            // If a conversion fails midway, for example a non-numeric lat, the exception is
            // printed and the partly filled object is still returned rather than null.
            try {
                if (!obj.isNull("id") && !obj.isNull("name")) {
                    location.mSourceId = obj.getString("id");
                    location.mName = obj.getString("name");
                    // "dist" is optional; it is absent when no position was sent.
                    if (!obj.isNull("dist")) {
                        location.mDistance = obj.getString("dist");
                    }
                    if (!obj.isNull("addr")) {
                        location.mAddress = obj.getString("addr");
                    }
                    if (!obj.isNull("lat")) {
                        location.mLat = cutLocationStr(obj.getDouble("lat"));
                    }
                    if (!obj.isNull("lng")) {
                        location.mLon = cutLocationStr(obj.getDouble("lng"));
                    }
                    if(!obj.isNull("cate")){
                        location.mCate = obj.getString("cate");
                    }
                    if(!obj.isNull("cost")){
                        location.mCost = obj.getString("cost");
                    }
                    if(!obj.isNull("tel")){
                        String tel = obj.getString("tel");
                        if(tel != null && !tel.equals("")){
                            // Splits on single spaces, so " 111 222" yields "", "111" and "222";
                            // the loop skips the empty piece and keeps 111.
                            String[] telarray = tel.split("\\ ");
                            for(String item : telarray){
                                if(item != null && !item.trim().equals("")){
                                    location.mPhone = item;
                                    break;
                                }
                            }
                        }
                    }
                    if(!obj.isNull("rate")){
                        location.mRate = obj.getString("rate");
                    }
                }else{
                    location = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return location;
    }

    /**
     * Rounds at the eighth decimal when Double.toString shows at least eight digits after the
     * point: 120.123456789 plus 0.000000005 gives about 120.123456794, and cutting its text after
     * eight decimals gives 120.12345679. Values with fewer decimals come back unchanged.
     */
    private static double cutLocationStr(double input) {
        double result = input;
        String strResult = Double.toString(input);
        int nPos = strResult.indexOf(".");
        if (nPos > 0 && nPos + 9 <= strResult.length()) {
            // 四舍五入一下
            result += 0.000000005;
            strResult = Double.toString(result);
            nPos = strResult.indexOf(".");
            if (nPos > 0 && nPos + 9 <= strResult.length()) {
                result = Double.parseDouble(strResult.substring(0, nPos + 9));
            }
        }

        return result;
    }

    /**
     * A blank own distance sorts first; two blank or equal distances compare as 0.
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
     * Compares two non-blank distance texts. When both are in km, or both are in m, the unit is
     * stripped and the numbers are compared, so "120m" against "80m" gives a positive result. A km
     * value against a non-km value gives 1. Text with neither unit, or a number that fails to
     * parse, gives -1. For "350m" against "1.2km" the right side also contains m, so stripping
     * leaves "1.2k", the parse fails, and the -1 still puts metres first.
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
