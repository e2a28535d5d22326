/*
 * Supplies a TLS socket factory or a small per-item conversion, chosen by kind. a builds a fresh
 * TLS SSLContext on every call and returns its socket factory. The context uses the platform
 * default trust managers, with the first X509 one wrapped in DelegatingTrustManager. b formats a
 * Byte as hex for kinds 0 to 2 and returns a Throwable's cause for any other kind.
 */
package app.ui;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.NoSuchElementException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TlsSocketFactoryProvider implements Function1, Function0 {
    public final int kind;

    public TlsSocketFactoryProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore loads the system default trust store.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            Intrinsics.checkNotNullExpressionValue(trustManagers, "getTrustManagers(...)");
            ArrayList<TrustManager> x509Managers = new ArrayList<>();
            for (TrustManager trustManager : trustManagers) {
                if (trustManager instanceof X509TrustManager) {
                    x509Managers.add(trustManager);
                }
            }
            // With no X509 trust manager there is nothing to wrap, so this throws, and the catch
            // below rethrows it unchanged.
            if (x509Managers.isEmpty()) {
                throw new NoSuchElementException("List is empty.");
            }
            sslContext.init(null, new TrustManager[]{new DelegatingTrustManager((X509TrustManager) x509Managers.get(0))}, null);
            return sslContext.getSocketFactory();
        } catch (Throwable thrown) {
            // Every failure leaves unwrapped, including checked exceptions from getInstance and
            // init.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Object invoke(Object obj) {
        switch (this.kind) {
            case 0: {
                Byte value = (Byte) obj;
                // Java formats a negative Byte as unsigned, so 10 gives 0a and -1 gives ff.
                return String.format("%02x", Arrays.copyOf(new Object[]{value}, 1));
            }
            case 1: {
                Byte value = (Byte) obj;
                return String.format("%02x", Arrays.copyOf(new Object[]{value}, 1));
            }
            case 2: {
                Byte value = (Byte) obj;
                return String.format("%02x", Arrays.copyOf(new Object[]{value}, 1));
            }
            default: {
                Throwable throwable = (Throwable) obj;
                Intrinsics.checkNotNullParameter(throwable, "it");
                return throwable.getCause();
            }
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
