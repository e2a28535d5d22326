/*
 * Device stand-ins for running the store under Robolectric, which has no car to run on:
 * - Keystore: a provider named AndroidKeyStore that holds no keys and makes none, as a Keystore
 *   that cannot generate a key would; DeviceKey then keeps its key in a file.
 * - Session and Installer: the package installer's part that Robolectric leaves undone. A
 *   committed session's apk is parsed and registered with the package manager (or, when
 *   installStatus asks for a failure, refused), an uninstall removes the package, and each sends
 *   its status to the caller's IntentSender as the device would.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

public final class Device {
    /** The status the next committed sessions end with; a test sets a failure to try that path. */
    public static volatile int installStatus = PackageInstaller.STATUS_SUCCESS;

    /** Registers the Keystore stand-in, as the device has its Keystore provider. */
    public static void register() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new Keystore());
    }

    static void send(IntentSender receiver, int status) {
        try {
            receiver.sendIntent(RuntimeEnvironment.getApplication(), 0,
                    new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        private File written;

        @Implementation
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
            written = File.createTempFile("session", ".apk");
            written.deleteOnExit();
            return new FileOutputStream(written);
        }

        @Implementation
        protected void fsync(OutputStream out) throws IOException {
            ((FileOutputStream) out).getFD().sync();
        }

        @Implementation
        protected void commit(IntentSender statusReceiver) {
            int status = installStatus;
            if (status == PackageInstaller.STATUS_SUCCESS) {
                Context ctx = RuntimeEnvironment.getApplication();
                shadowOf(ctx.getPackageManager()).addPackageInternal(ShadowPackageParser.callParsePackage(written.toPath()));
            }
            written.delete();
            send(statusReceiver, status);
        }
    }

    @Implements(PackageInstaller.class)
    public static class Installer extends ShadowPackageInstaller {
        @Implementation
        protected void uninstall(String packageName, IntentSender statusReceiver) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(packageName);
            send(statusReceiver, PackageInstaller.STATUS_SUCCESS);
        }
    }

    /** The device Keystore as seen here: present, empty, and unable to generate keys. */
    static final class Keystore extends Provider {
        Keystore() {
            super("AndroidKeyStore", "1.0", "Keystore stand-in that holds no keys");
            put("KeyStore.AndroidKeyStore", Empty.class.getName());
        }
    }

    public static final class Empty extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { }
        @Override public Enumeration<String> engineAliases() { return Collections.emptyEnumeration(); }
        @Override public boolean engineContainsAlias(String alias) { return false; }
        @Override public int engineSize() { return 0; }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
