/*
 * Holds a long, two ints and a boolean and moves them through a parcel: writeToJsonParcel writes
 * them in the order b, c, d, e and the parcel constructor reads them back in that same order, so
 * both sides must change together.
 */
package com.vivo.push.d;

import org.json.JSONException;

import unnamed.ThrowHelper;

public final class g implements com.vivo.push.restructure.request.a.a.b {

    public static final com.vivo.push.restructure.request.a.a.b.a<g> a = new h();
    private long b;
    private int c;
    private int d;
    private boolean e;

    public g(long value, int code, boolean flag) {
        this.b = value;
        this.c = code;
        this.d = 2;
        this.e = flag;
    }

    @Override
    public final void writeToJsonParcel(com.vivo.push.restructure.request.a.a.a parcel) {
        parcel.a(this.b);
        parcel.a(this.c);
        parcel.a(this.d);
        parcel.a(this.e);
    }

    public g(com.vivo.push.restructure.request.a.a.a parcel) {
        try {
            this.b = parcel.b();
            this.c = parcel.a();
            this.d = parcel.a();
            this.e = parcel.d();
        } catch (JSONException e) {
            ThrowHelper.rethrow(e);
            throw null;
        }
    }

    /**
     * Leaves b at 0 and sets d to 1, where the three-argument constructor sets d to 2.
     */
    public g(int code, boolean flag) {
        this.c = code;
        this.d = 1;
        this.e = flag;
    }
}
