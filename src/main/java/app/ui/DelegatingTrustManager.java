/*
 * Trusts what the platform trust manager trusts and, beside it, server chains that end in the
 * ISRG Root X1 certificate bundled as R.raw.isrgrootx1, for devices whose CA store lacks it.
 */
package app.ui;

import com.cyroza.geelystore.R;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Both server checks ask the platform store first, so the bundled root only widens what is
 * accepted. Client checks and the accepted issuers list go to the platform manager alone.
 */
public final class DelegatingTrustManager implements X509TrustManager {
    public final X509TrustManager platformManager;
    /**
     * Built on the first server chain the platform rejects, then reused for every later fallback;
     * read and written only inside the synchronized bundled().
     */
    private X509TrustManager bundledManager;

    public DelegatingTrustManager(X509TrustManager platformManager) {
        this.platformManager = platformManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platformManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // If the bundled check also fails for any reason, including the raw resource failing to
        // load or parse, the platform's own CertificateException is rethrown, so the caller sees
        // the platform's reason and not the fallback's.
        try {
            platformManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            try {
                bundled().checkServerTrusted(chain, authType);
            } catch (Exception ignored) {
                throw e;
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platformManager.getAcceptedIssuers();
    }

    /**
     * Synchronized so concurrent handshakes build the store once. Needs AppManager.ctx to be set
     * before the first fallback, because the certificate is read from its resources.
     */
    private synchronized X509TrustManager bundled() throws Exception {
        if (bundledManager == null) {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null stream and password creates an empty store; setCertificateEntry
            // needs a loaded store.
            store.load(null, null);
            try (InputStream in = AppManager.ctx.getResources().openRawResource(R.raw.isrgrootx1)) {
                store.setCertificateEntry("isrgrootx1", CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(store);
            // A factory initialised with this one-entry store yields a manager that trusts only
            // chains ending in the bundled root.
            bundledManager = (X509TrustManager) factory.getTrustManagers()[0];
        }
        return bundledManager;
    }
}
