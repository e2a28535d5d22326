/*
 * The signer's use. The host and the companion app com.geely.supergeely are not on this machine, so
 * Robolectric hosts the store, and this class plays their part and no more: it installs the
 * companion under its own uid with the store's signature, makes that uid the caller and calls the
 * signer provider's "sign", "pack-sign" and "unwrap" on the VIN given as argument, printing what
 * comes back, whether each signature verifies against n and e, and whether the unwrapped key is the
 * one it encrypted. Then the same calls from a package of another name and from the companion
 * signed with another key, which get null.
 */
package stub;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBinder;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * main passes the VIN in a system property and runs this test through JUnitCore; it prints the
 * first failure's trace and exits with 1. The run stops after "sign: null" when the first sign
 * call returns null. verify rebuilds the RSA key from hex n and integer e and checks a Base64
 * SHA256withRSA signature. The key is wrapped with RSA-OAEP using SHA-256. Each install also sets
 * the calling uid, so later calls come from the package installed last.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Session.class, Device.Installer.class}, qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SignerExample {
    static final String COMPANION = "com.geely.supergeely";
    static final Uri SIGNER = Uri.parse("content://com.cyroza.geelystore.signer");
    Application app;
    String vin;

    public static void main(String[] args) {
        System.setProperty("signer.vin", args.length > 0 ? args[0] : "LB37622Z1PX000123");
        for (Failure failure : new JUnitCore().run(SignerExample.class).getFailures()) {
            System.err.println(failure.getTrace());
            System.exit(1);
        }
        System.exit(0);
    }

    @Test
    public void run() throws Exception {
        vin = System.getProperty("signer.vin").trim().toUpperCase(Locale.ROOT);
        Device.register();
        app = RuntimeEnvironment.getApplication();
        // Robolectric installs the store unsigned; the car has it signed.
        Signature[] store = {signature()};
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = store;
        install(COMPANION, 10100, store);
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        System.out.println("== " + COMPANION + ", uid 10100, the store's signature");
        Bundle sign = call("sign", null);
        if (sign == null) {
            System.out.println("sign: null");
            return;
        }
        JSONObject device = new JSONObject(sign.getString("device"));
        System.out.println("sign: device " + device);
        System.out.println("  sig verifies: " + verify(device, check(device), device.getString("sig")));
        Bundle pack = call("pack-sign", null);
        device = new JSONObject(pack.getString("device"));
        JSONObject packKey = new JSONObject(pack.getString("packKey"));
        System.out.println("pack-sign: device " + device + "\n  packKey " + packKey);
        System.out.println("  device sig verifies: " + verify(device, check(device), device.getString("sig")));
        String text = "pack-key|" + vin + "|" + COMPANION + "|" + device.getString("fp") + "|" + device.getLong("counter")
                + "|" + packKey.getString("n") + "|" + packKey.getInt("e");
        System.out.println("  packKey sig verifies: " + verify(device, text, packKey.getString("sig")));
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey(packKey), new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] wrapped = rsa.doFinal(key);
        byte[] unwrapped = call("unwrap", wrapped).getByteArray("key");
        System.out.println("unwrap: key " + HexFormat.of().formatHex(unwrapped) + "\n  equals the key sent: " + Arrays.equals(key, unwrapped));
        install("com.example.other", 10101, store);
        System.out.println("== com.example.other, uid 10101, the store's signature");
        refused(wrapped);
        install(COMPANION, 10102, new Signature[] {signature()});
        System.out.println("== " + COMPANION + ", uid 10102, another signature");
        refused(wrapped);
    }

    void install(String name, int uid, Signature[] signatures) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        info.signatures = signatures;
        shadowOf(app.getPackageManager()).installPackage(info);
        ShadowBinder.setCallingUid(uid);
    }

    static Signature signature() {
        byte[] cert = new byte[64];
        new SecureRandom().nextBytes(cert);
        return new Signature(cert);
    }

    Bundle call(String method, byte[] wrapped) {
        Bundle extras = new Bundle();
        if (wrapped != null) extras.putByteArray("wrappedKey", wrapped);
        return app.getContentResolver().call(SIGNER, method, vin, extras);
    }

    void refused(byte[] wrapped) {
        System.out.println("sign: " + call("sign", null) + ", pack-sign: " + call("pack-sign", null) + ", unwrap: " + call("unwrap", wrapped));
    }

    String check(JSONObject device) throws Exception {
        return "check|" + vin + "|" + COMPANION + "|" + device.getString("fp") + "|" + device.getLong("counter");
    }

    public static PublicKey publicKey(JSONObject key) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(key.getString("n"), 16), BigInteger.valueOf(key.getInt("e"))));
    }

    public static boolean verify(JSONObject key, String text, String sig) throws Exception {
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey(key));
        verifier.update(text.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.getDecoder().decode(sig));
    }
}
