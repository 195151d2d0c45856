// Stand-in: the device's trusted certificate store, as far as this machine's TLS stand-ins need it.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes stand-in server certificates trusted the way a public CA's would be: code that builds its
 * TLS context with the platform's default trust (SSLContext.init(null, null, null)) or uses the
 * default socket factory accepts them. Each call adds to the set; the store is written to a
 * temporary file and named in the javax.net.ssl.trustStore properties, and the default SSLContext
 * is replaced, so it must run before the first default socket factory is taken.
 */
public final class StandInTrust {
    private static final Map<String, X509Certificate> TRUSTED = new LinkedHashMap<>();

    private StandInTrust() {
    }

    public static synchronized void trust(X509Certificate certificate) throws Exception {
        TRUSTED.put(certificate.getSubjectX500Principal().getName() + "#" + certificate.getSerialNumber(), certificate);
        char[] password = "standin".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        int index = 0;
        for (X509Certificate trusted : TRUSTED.values()) {
            store.setCertificateEntry("standin-" + index++, trusted);
        }
        File file = File.createTempFile("standin-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, password);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), new SecureRandom());
        SSLContext.setDefault(context);
        // Conscrypt (the platform's TLS provider here) keeps the default trust it read first; a
        // device reads its store anew for each new context, so the kept copies are dropped.
        for (String name : new String[]{"defaultX509TrustManager", "defaultParameters"}) {
            try {
                Field field = Class.forName("org.conscrypt.SSLParametersImpl").getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException notConscrypt) {
                // Another provider reads the trust store properties itself.
            }
        }
    }
}
