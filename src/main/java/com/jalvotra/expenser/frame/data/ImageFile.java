/*
 * Extends MultimediaFile with an aspect ratio that is read from JSON and carried through a Parcel.
 * It also appends a size suffix to image URLs. The ratio is parsed before the parent fills its own
 * fields, and in the parcel it comes after everything the parent writes.
 */
package com.jalvotra.expenser.frame.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvotra.expenser.frame.utils.ErrorHandler;

import org.json.JSONObject;

public class ImageFile extends MultimediaFile implements Parcelable {
    public static final String JSON_K_RATIO = "ratio";

    public static final int SIZE_AVATAR60 = 60;
    public static final int SIZE_200 = 200;
    public static final int SIZE_480 = 480;
    public static final int SIZE_ORIGINAL = 960;

    public static final int BITMAP_MAX_WIDTH = 960;
    /**
     * 200 * 1024 bytes, that is 204800.
     */
    public static final int BITMAP_MAX_SIZE = 200 * 1024; // 200K

    private double mRatio;

    public double getRatio() {

        return mRatio;

    }

    public ImageFile() {

        super();

    }

    public ImageFile(JSONObject jsonObject) {

        super(jsonObject);

    }

    public ImageFile(String strUrl) {

        setUrl(strUrl);

    }

    @Override
    public void initFromJSON(JSONObject jsonObject) {

        if (jsonObject == null) {

            return;

        }

        // optDouble gives NaN when ratio is missing.
        mRatio = jsonObject.optDouble(JSON_K_RATIO);

        super.initFromJSON(jsonObject);

    }

    @Override
    public int describeContents() {

        return 0;

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        super.writeToParcel(dest, flags);

        dest.writeDouble(mRatio);

    }

    public static final Parcelable.Creator<ImageFile> CREATOR = new Parcelable.Creator<ImageFile>() {

        public ImageFile createFromParcel(Parcel in) {

            return new ImageFile(in);

        }

        public ImageFile[] newArray(int size) {

            return new ImageFile[size];

        }
    };

    /**
     * Reads the ratio last, matching writeToParcel, which writes it after the parent's fields.
     */
    private ImageFile(Parcel in) {

        super(in);

        mRatio = in.readDouble();

    }

    /**
     * A null or empty URL gives an empty string. Any quality other than SIZE_ORIGINAL appends
     * !quality, so url with 200 becomes url!200, while 960 leaves the URL unchanged.
     */
    public static String urlWithQulity(String strUrl, int nQuality) {

        if (strUrl == null || strUrl.length() <= 0) {

            ErrorHandler.printLog("ImageFile", "urlWithQulity", null);

            return "";

        }

        // 是否原创
        
        if (nQuality != SIZE_ORIGINAL) {
        	
        	strUrl = new StringBuilder(strUrl).append("!").append(nQuality).toString();
        	
        }

        return strUrl;

    }

}
