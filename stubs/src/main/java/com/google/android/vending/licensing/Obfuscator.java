// Stand-in for Google Play's licence verification library: the type of an obfuscator for a policy.
package com.google.android.vending.licensing;

public interface Obfuscator {
}
