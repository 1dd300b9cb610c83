// Stand-in for the vivo push SDK, which is not served here: a value that writes itself to a JSON
// parcel, and (a) the creator that reads one back.
package com.vivo.push.restructure.request.a.a;

public interface b {
    void writeToJsonParcel(com.vivo.push.restructure.request.a.a.a parcel);

    interface a<T> {
        T a(com.vivo.push.restructure.request.a.a.a parcel);
    }
}
