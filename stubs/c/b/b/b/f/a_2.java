/*
 * Stand-in for Play services' security provider installer, under the obfuscated name the app
 * calls. The JVM's own TLS provider serves here, so it installs nothing.
 */
package c.b.b.b.f;

import android.content.Context;

import c.b.b.b.c.g;
import c.b.b.b.c.h;

public class a_2 {
    public static void a(Context context) throws h, g {
    }
}
