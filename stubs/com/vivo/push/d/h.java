// Stand-in for the vivo push SDK, which is not served here: the parcel creator of g.
package com.vivo.push.d;

import com.vivo.push.restructure.request.a.a.a;
import com.vivo.push.restructure.request.a.a.b;

public final class h implements b.a<g> {
    @Override
    public g a(a parcel) {
        return new g(parcel);
    }
}
