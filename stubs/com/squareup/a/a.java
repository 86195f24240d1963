// Stands in for a renamed Square SDK singleton; it does nothing.
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}
