/*
 * Calls the store's signer content provider through ContentResolver.call. Before each test the app
 * is reset and the store is given a known signing signature; each test then installs a caller
 * package whose uid becomes the Binder calling uid, so the provider sees that package as the
 * caller. The passing test checks the signed device cards from sign and pack-sign with
 * SignerExample and round-trips a random key through RSA-OAEP unwrap. The other tests expect a
 * null Bundle, meaning refusal, for the wrong caller, a wrong signature, an unknown method, a
 * malformed VIN or a wrongly sized blob.
 */
package com.cyroza.geelystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;

import app.ui.StoreFixture;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBinder;

import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import stub.Device;
import stub.SignerExample;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Session.class, Device.Installer.class}, qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SignerProviderTest {
    static final String COMPANION = "com.geely.supergeely", VIN = StoreFixture.VIN;
    // Given to the store itself in start; the accepted companion is installed with this same
    // array.
    final Signature[] store = {new Signature("5107e5")};
    Application app;

    @Before
    public void start() throws Exception {
        // The check URL points at a port where nothing listens, as these tests need no server.
        StoreFixture.startApp(VIN, "https://127.0.0.1:1/api/v2/check");
        StoreFixture.settle();
        app = RuntimeEnvironment.getApplication();
        // Replaces the store's own signatures in the package manager shadow, so a caller can be
        // compared against them.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = store;
    }

    void install(String name, int uid, Signature[] signatures) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.uid = uid;
        info.signatures = signatures;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Makes the next provider call appear to come from uid, and so from this package.
        ShadowBinder.setCallingUid(uid);
    }

    // The VIN goes as the call argument and the wrapped key as an extra; a null result means the
    // call was refused.
    Bundle call(String method, String vin, byte[] wrapped) {
        Bundle extras = new Bundle();
        extras.putByteArray("wrappedKey", wrapped);
        return app.getContentResolver().call(Uri.parse("content://com.cyroza.geelystore.signer"), method, vin, extras);
    }

    static String check(JSONObject device) throws Exception {
        // The text the device card's sig must sign: check, VIN, companion package, fp and counter,
        // joined by bars.
        return "check|" + VIN + "|" + COMPANION + "|" + device.getString("fp") + "|" + device.getLong("counter");
    }

    static byte[] wrap(JSONObject packKey, byte[] key) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // OAEP with SHA-256 for both the digest and MGF1; this is the pairing the test shows
        // unwrap accepting.
        rsa.init(Cipher.ENCRYPT_MODE, SignerExample.publicKey(packKey), new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return rsa.doFinal(key);
    }

    @Test
    public void companionGetsSignedCardsAndUnwrapsItsKey() throws Exception {
        install(COMPANION, 10100, store);
        JSONObject device = new JSONObject(call("sign", VIN, null).getString("device"));
        assertTrue(SignerExample.verify(device, check(device), device.getString("sig")));
        // A padded, lower-case VIN is still accepted, and the card is signed over the upper-case
        // form.
        Bundle pack = call("pack-sign", " " + VIN.toLowerCase() + " ", null);
        device = new JSONObject(pack.getString("device"));
        JSONObject packKey = new JSONObject(pack.getString("packKey"));
        assertTrue(SignerExample.verify(device, check(device), device.getString("sig")));
        // The packKey sig covers the device's fp and counter plus the key's n and e, which ties
        // the key to this card.
        assertTrue(SignerExample.verify(device, "pack-key|" + VIN + "|" + COMPANION + "|" + device.getString("fp") + "|" + device.getLong("counter")
                + "|" + packKey.getString("n") + "|" + packKey.getInt("e"), packKey.getString("sig")));
        byte[] key = new byte[32];
        new java.security.SecureRandom().nextBytes(key);
        assertArrayEquals(key, call("unwrap", VIN, wrap(packKey, key)).getByteArray("key"));
    }

    @Test
    public void otherCallersAreRefused() {
        install("com.example.other", 10101, store);
        assertNull(call("sign", VIN, null));
        // The same package name with a different signature and uid is refused too.
        install(COMPANION, 10102, new Signature[] {new Signature("0badc0de")});
        assertNull(call("sign", VIN, null));
    }

    @Test
    public void badRequestsAreRefused() throws Exception {
        install(COMPANION, 10100, store);
        byte[] wrapped = wrap(new JSONObject(call("pack-sign", VIN, null).getString("packKey")), new byte[32]);
        // An unknown method name is refused even with a valid wrapped key.
        assertNull(call("verify", VIN, wrapped));
        // This VIN is one character short; the next one has a letter O in place of a zero.
        assertNull(call("sign", "LB37622Z1PX00012", null));
        assertNull(call("pack-sign", "LB37622Z1PX0O0123", null));
        // Unwrap refuses blobs of 255 and 513 bytes.
        assertNull(call("unwrap", VIN, new byte[255]));
        assertNull(call("unwrap", VIN, new byte[513]));
    }
}
