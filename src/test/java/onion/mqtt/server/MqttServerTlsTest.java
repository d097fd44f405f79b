package onion.mqtt.server;

import static java.util.concurrent.TimeUnit.SECONDS;
import static onion.mqtt.server.TestBroker.inbox;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.concurrent.BlockingQueue;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.jupiter.api.Test;

/**
 * The TLS listener, with the self-signed test certificate under src/test/resources/tls.
 */
class MqttServerTlsTest {

    @Test
    void tlsClientIsServedAndPlainClientIsNot() throws Exception {
        try (TestBroker broker = new TestBroker()) {
            MqttServerConfig.Ssl ssl = broker.config.getSsl();
            // The SSL settings go in before broker.start(), which builds the server from this
            // config.
            ssl.setEnabled(true);
            ssl.setServerCertFile("src/test/resources/tls/server.crt");
            ssl.setKeyFile("src/test/resources/tls/server.key");
            // The certificate is self-signed, so it also serves as its own CA.
            ssl.setCaCertFile("src/test/resources/tls/server.crt");
            broker.start();

            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            // A KeyStore must be loaded before entries can be set; loading from null gives an
            // empty store.
            trusted.load(null);
            try (InputStream in = getClass().getResourceAsStream("/tls/server.crt")) {
                trusted.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            // With no key managers the client presents no certificate of its own; a null
            // SecureRandom means the default one is used.
            context.init(null, trust.getTrustManagers(), null);
            MqttConnectOptions options = TestBroker.options();
            options.setSocketFactory(context.getSocketFactory());

            String uri = "ssl://127.0.0.1:" + broker.config.getPort();
            MqttClient subscriber = TestBroker.client(uri, "tls-sub", options);
            BlockingQueue<String> inbox = inbox(subscriber, "tls/t", 1);
            TestBroker.client(uri, "tls-pub", options).publish("tls/t", "secret".getBytes(), 1, false);
            // The inbox formats each message as topic=payload@qos, so this expects payload
            // "secret" at QoS 1; poll returns null after 5 seconds, and the assertion then fails.
            assertEquals("tls/t=secret@1", inbox.poll(5, SECONDS));

            assertThrows(MqttException.class, () -> broker.client("tls-plain"));
        }
    }
}
