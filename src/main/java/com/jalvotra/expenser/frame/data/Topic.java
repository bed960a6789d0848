/*
 * Holds a topic with its images, user and a follow bit, filled from server JSON and carried
 * between Android components as a Parcelable. initFromJSON reads the scalar fields, appends images
 * to the list that each constructor creates first, and builds the User from the nested object.
 * generateJSON reduces the topic to its id or, failing that, its name, and save does nothing.
 */
package com.jalvotra.expenser.frame.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Topic extends ExpenserData implements Parcelable {

    public static String JSON_K_TAGS = "tags";
    /**
     * mRelation is a bit set; the follow methods touch only RELATION_FOLLOW, so other bits survive
     * follow and stopFollow.
     */
    public static final int RELATION_NONE = 0;
    public static final int RELATION_FOLLOW = 0x1;

    private String mTopicID;
    private String mName;
    private int mRelation;
    private String mDate;
    private String mStores;
    public static final Creator<Topic> CREATOR = new Creator<Topic>() {
        @Override
        public Topic createFromParcel(Parcel in) {
            return new Topic(in);
        }

        @Override
        public Topic[] newArray(int size) {
            return new Topic[size];
        }
    };

    private ArrayList<ImageFile> mTopicImages;

    private User mUser;
    private static String JSON_K_NAME = "tag";
    private static String JSON_K_USER = "user";
    private static String JSON_K_RELATION = "relation";
    private static String JSON_K_DATE = "date";
    private static String JSON_K_STORES = "stores";

    private static final String JSON_K_IMGS= "imgs";

    public Topic() {
        mTopicImages = new ArrayList<>();
    }

    /**
     * The list must exist before initFromJSON runs, since setImages appends to it.
     */
    public Topic(JSONObject jsonObject) {
        mTopicImages = new ArrayList<>();
        initFromJSON(jsonObject);
    }

    public void initFromJSON(JSONObject jsonObject) {
        if(jsonObject != null) {
            setTopicID(jsonObject.optString("id"));
            setName(jsonObject.optString(JSON_K_NAME));
            setmRelation(jsonObject.optInt(JSON_K_RELATION));
            setDate(jsonObject.optString(JSON_K_DATE));
            setImages(jsonObject);
            setmStores(jsonObject.optString(JSON_K_STORES));
            // Passes the nested object straight to User; optJSONObject gives null when the key is
            // absent or not an object.
            mUser = new User(jsonObject.optJSONObject(JSON_K_USER));
        }
    }


    /**
     * isNull is true for both a missing key and an explicit JSON null, so either case adds no
     * images. Images are appended, so a second initFromJSON on the same Topic adds to the earlier
     * ones.
     */
    private void setImages(JSONObject jb){
        if(!jb.isNull(JSON_K_IMGS)) {
            JSONArray imageArray = jb.optJSONArray(JSON_K_IMGS);
            for (int i = 0; i < imageArray.length(); i++) {
                mTopicImages.add(new ImageFile(imageArray.optJSONObject(i)));
            }
        }
    }

    public ArrayList<ImageFile> getTopicImages() {
        return mTopicImages;
    }

    /**
     * A non-empty id string wins over the name; with neither, the thrown JSONException is caught
     * and printed and an empty object is returned.
     */
    public JSONObject generateJSON() {

        JSONObject ret = new JSONObject();
        try {
            if(mTopicID != null && mTopicID.length() > 0) {
                ret.put("id", getTopicID());
            } else {
                if(mName != null && mName.length() > 0) {
                    ret.put(JSON_K_NAME, mName);
                } else {
                    throw new JSONException("Illegal tag without id and name!");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public void save() {
    }

    /**
     * Example: relation 3 has bit 1 set, so isFollow is true; stopFollow clears it to 2, and
     * follow sets it back to 3.
     */
    public boolean isFollow(){
        return (mRelation & RELATION_FOLLOW) != 0;
    }
    public void follow(){
        mRelation |= RELATION_FOLLOW;
    }
    public void stopFollow(){
        mRelation &=  ~RELATION_FOLLOW;
    }

    public void setDate(String date) {
        this.mDate = date;
    }

    public String getDate() {
        return mDate;
    }

    public void setmRelation(int mRelation) {
        this.mRelation = mRelation;
    }

    public String getTopicID() {
        return mTopicID;
    }

    public void setTopicID(String mTopicID) {
        this.mTopicID = mTopicID;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public User getUser() {
        return mUser;
    }

    public String getmStores() {
        return mStores;
    }

    public void setmStores(String mStores) {
        this.mStores = mStores;
    }

    /**
     * The write order must match Topic(Parcel): superclass data, topic id, name, relation, date,
     * images, stores, then user.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(mTopicID);
        out.writeString(mName);
        out.writeInt(mRelation);
        out.writeString(mDate);
        out.writeParcelableArray(mTopicImages.toArray(new ImageFile[mTopicImages.size()]),0);
        out.writeString(mStores);
        out.writeValue(mUser);
    }

    private Topic(Parcel in) {
        super(in);
        mTopicID = in.readString();
        mName = in.readString();
        mRelation = in.readInt();
        mDate = in.readString();
        mTopicImages = new ArrayList<>();
        mTopicImages.clear();
        // Reads the array written by writeParcelableArray using ImageFile's class loader, then
        // casts each entry into the fresh list.
        Parcelable[] temp = in.readParcelableArray(ImageFile.class.getClassLoader());
        for(Parcelable item : temp){
            mTopicImages.add((ImageFile) item);
        }
        mStores = in.readString();
        // readValue pairs with writeValue in writeToParcel and needs User's class loader to
        // recreate the user.
        mUser = (User) in.readValue(User.class.getClassLoader());
    }
}
