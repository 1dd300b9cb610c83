// Stand-in for the vivo push SDK's JSON parcel, which is not served here: values are written in
// order to a JSON array and read back in the same order.
package com.vivo.push.restructure.request.a.a;

import org.json.JSONArray;
import org.json.JSONException;

public final class a {
    private final JSONArray values = new JSONArray();
    private int readIndex;

    public void a(long value) {
        values.put(value);
    }

    public void a(int value) {
        values.put(value);
    }

    public void a(boolean value) {
        values.put(value);
    }

    public int a() throws JSONException {
        return values.getInt(readIndex++);
    }

    public long b() throws JSONException {
        return values.getLong(readIndex++);
    }

    public boolean d() throws JSONException {
        return values.getBoolean(readIndex++);
    }

    /** The parcel as it travels: its JSON text. */
    @Override
    public String toString() {
        return values.toString();
    }
}
