// Stand-in for the leak watcher the application holds (obfuscated name): the watcher that
// watches nothing.
package com.squareup.a;

public class a {

    public static final a a = new a();
}
