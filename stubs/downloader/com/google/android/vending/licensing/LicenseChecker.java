// Stand-in for the Play licensing service and its server, which can't be reached here: it always refuses.
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * A real check signs its request and verifies the server's answer with the public key and
 * obfuscates what it keeps with the salt; this stand-in's server answers "not licensed" to all.
 */
public class LicenseChecker
{
    public interface Callback
    {
        void dontAllow();
    }

    public LicenseChecker(Context context, String publicKey, byte[] salt) { }

    public void checkAccess(Callback callback) { callback.dontAllow(); }
}
