/*
 * Checks that g writes to a parcel as the expected bracketed text, that passing that parcel to
 * g.a.a yields an object whose rewrite gives identical text, and how the two-argument constructor
 * is written.
 */
package com.vivo.push.d;

import com.vivo.push.restructure.request.a.a.a;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class VendorParcelTest {
    @Test
    public void aParcelReadsBackWhatGWrote() {
        a parcel = new a();
        new g(1_700_000_000_123L, 42, true).writeToJsonParcel(parcel);
        assertEquals("[1700000000123,42,2,true]", parcel.toString());
        a copy = new a();
        g.a.a(parcel).writeToJsonParcel(copy);
        assertEquals(parcel.toString(), copy.toString());

        a shortForm = new a();
        new g(7, false).writeToJsonParcel(shortForm);
        assertEquals("[0,7,1,false]", shortForm.toString());
    }
}
