/*
 * Bundles map MarkerOptions with an arbitrary script tag object so both can travel in a Parcel.
 * The tag is written after the options, preceded by a marker string that tells the reading
 * constructor whether to read a Parcelable, a Serializable or nothing. Writer and reader must keep
 * the same order and the same marker strings.
 */
package com.pelvera.maps.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.MarkerOptions;

import java.io.Serializable;

public class MarkerOptionsWrapper implements Parcelable {

    private final MarkerOptions markerOptions;
    /**
     * May be any object, but only Parcelable or Serializable tags survive parcelling; any other
     * tag comes back as null.
     */
    private final Object scriptTag;

    public MarkerOptionsWrapper(MarkerOptions markerOptions, Object scriptTag) {
        this.markerOptions = markerOptions;
        this.scriptTag = scriptTag;
    }

    public MarkerOptions getMarkerOptions(){
        return markerOptions;
    }

    public Object getScriptTag(){
        return scriptTag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(markerOptions, flags);

        // Parcelable is checked first, so a tag that implements both interfaces is written as
        // Parcelable.
        if (scriptTag instanceof Parcelable){
            dest.writeString("isParcelable");
            dest.writeParcelable((Parcelable) scriptTag, flags);
        } else if (scriptTag instanceof Serializable){
            dest.writeString("isSerializable");
            dest.writeSerializable((Serializable) scriptTag);
        } else {
            dest.writeString("isNothing");
        }
    }

    public static final Parcelable.Creator<MarkerOptionsWrapper> CREATOR = new Parcelable.Creator<MarkerOptionsWrapper>() {
        public MarkerOptionsWrapper createFromParcel(Parcel in) {
            return new MarkerOptionsWrapper(in);
        }

        public MarkerOptionsWrapper[] newArray(int size) {
            return new MarkerOptionsWrapper[size];
        }
    };

    protected MarkerOptionsWrapper(Parcel in) {
        markerOptions = in.readParcelable(MarkerOptions.class.getClassLoader());
        String scriptTagType = in.readString();
        // The marker string is required, so a parcel without it is rejected.
        if (scriptTagType == null)
            throw new NullPointerException("Invalid parcelable format");
        switch (scriptTagType){
            case "isParcelable":
                scriptTag = in.readParcelable(MarkerOptions.class.getClassLoader());
                break;
            case "isSerializable":
                scriptTag = in.readSerializable();
                break;
            case "isNothing":
            // An unknown marker is handled like isNothing and yields a null tag.
            default:
                scriptTag = null;
                break;
        }
    }
}
