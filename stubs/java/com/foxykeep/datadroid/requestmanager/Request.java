// Replacement for DataDroid's Request (com.foxykeep.datadroid, not served by any registry): a
// request type with its parameters. It travels to the RequestService in an Intent and is compared
// by value, as the HashMap key of the requests in progress.
package com.foxykeep.datadroid.requestmanager;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Request implements Parcelable {

    private final int requestType;
    private final Bundle params;
    private boolean memoryCacheEnabled;

    public Request(int requestType) {
        this(requestType, new Bundle());
    }

    private Request(int requestType, Bundle params) {
        this.requestType = requestType;
        this.params = params;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setMemoryCacheEnabled(boolean memoryCacheEnabled) {
        this.memoryCacheEnabled = memoryCacheEnabled;
    }

    /**
     * DataDroid's Request also has put overloads for int, long, boolean and other types; this stub
     * keeps only String and Parcelable values.
     */
    public Request put(String name, String value) {
        params.putString(name, value);
        return this;
    }

    public Request put(String name, Parcelable value) {
        params.putParcelable(name, value);
        return this;
    }

    public String getString(String name) {
        return params.getString(name);
    }

    public Parcelable getParcelable(String name) {
        return params.getParcelable(name);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Request && requestType == ((Request) other).requestType
                && sameValue(params, ((Request) other).params);
    }

    @Override
    public int hashCode() {
        return 31 * requestType + params.keySet().hashCode();
    }

    // Bundles compare by identity, so nested Bundles are compared key by key
    private static boolean sameValue(Object first, Object second) {
        if (first instanceof Bundle && second instanceof Bundle) {
            Bundle firstBundle = (Bundle) first;
            Bundle secondBundle = (Bundle) second;
            if (!firstBundle.keySet().equals(secondBundle.keySet())) {
                return false;
            }
            for (String key : firstBundle.keySet()) {
                if (!sameValue(firstBundle.get(key), secondBundle.get(key))) {
                    return false;
                }
            }
            return true;
        }
        return first == null ? second == null : first.equals(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(requestType);
        dest.writeInt(memoryCacheEnabled ? 1 : 0);
        dest.writeBundle(params);
    }

    public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>() {
        @Override
        public Request createFromParcel(Parcel source) {
            int requestType = source.readInt();
            boolean memoryCacheEnabled = source.readInt() == 1;
            Request request = new Request(requestType, source.readBundle(Request.class.getClassLoader()));
            request.memoryCacheEnabled = memoryCacheEnabled;
            return request;
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };
}
