/*
 * Integration tests that start a TestBroker and drive it with Paho clients and raw sockets. They
 * cover messages the server publishes itself, retained and will messages, keep-alive timeouts and
 * CONNECT refusals. Each test opens its own broker in try-with-resources so it is closed when the
 * test ends. Received messages are compared as topic=payload@qos strings, and a null from
 * pollShort means nothing arrived.
 */
package onion.mqtt.server;

import static java.util.concurrent.TimeUnit.SECONDS;
import static onion.mqtt.server.TestBroker.await;
import static onion.mqtt.server.TestBroker.distinct;
import static onion.mqtt.server.TestBroker.inbox;
import static onion.mqtt.server.TestBroker.packetIds;
import static onion.mqtt.server.TestBroker.pollShort;
import static onion.mqtt.server.TestBroker.readConnAck;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.Test;

/**
 * Server-side publish, retained and will messages, keep-alive and the decoder's refusals.
 */
class MqttServerMessagesTest {

    @Test
    void serverPublishReachesSubscribersOrOneClient() throws Exception {
        try (TestBroker broker = new TestBroker().start()) {
            // srv/# and srv/t both match srv/t; elsewhere does not.
            BlockingQueue<String> first = inbox(broker.client("srv-first"), "srv/#", 1);
            BlockingQueue<String> second = inbox(broker.client("srv-second"), "srv/t", 1);
            BlockingQueue<String> other = inbox(broker.client("srv-other"), "elsewhere", 1);

            // The four-argument publish goes to every matching subscriber and returns true on
            // success.
            assertTrue(broker.server.publish("srv/t", "all", MqttQoS.AT_LEAST_ONCE, false));
            assertEquals("srv/t=all@1", first.poll(5, SECONDS));
            assertEquals("srv/t=all@1", second.poll(5, SECONDS));

            // The five-argument form targets one client id: srv-first matches and receives it,
            // srv-other is targeted but its filter does not match, and srv-second is never
            // targeted.
            broker.server.publish("srv-first", "srv/t", "one", MqttQoS.AT_LEAST_ONCE, false);
            broker.server.publish("srv-other", "srv/t", "none", MqttQoS.AT_LEAST_ONCE, false);
            assertEquals("srv/t=one@1", first.poll(5, SECONDS));
            assertNull(pollShort(second));
            assertNull(pollShort(other));

            // both calls at once: each QoS 1 message gets a packet id of its own
            BlockingQueue<Integer> ids = packetIds(broker.client("srv-ids"), "srv/ids");
            for (int i = 0; i < 5; i++) {
                broker.server.publish("srv/ids", "n", MqttQoS.AT_LEAST_ONCE, false);
                broker.server.publish("srv-ids", "srv/ids", "n", MqttQoS.AT_LEAST_ONCE, false);
            }
            // 10 distinct ids among 10 deliveries means the two publish paths never handed out the
            // same packet id.
            assertEquals(10, distinct(ids, 10));
        }
    }

    @Test
    void retainedMessageReachesLaterSubscribersUntilCleared() throws Exception {
        try (TestBroker broker = new TestBroker().start()) {
            MqttClient publisher = broker.client("keep-pub");
            BlockingQueue<String> early = inbox(broker.client("keep-early"), "keep/a", 1);
            // Both retained publishes also reach the existing subscriber as ordinary messages.
            publisher.publish("keep/a", "old".getBytes(), 1, true);
            // not UTF-8: the payload's bytes must be kept as they are
            publisher.publish("keep/a", new byte[]{'k', 'e', 'p', 't', (byte) 0xFF}, 1, true);
            assertEquals("keep/a=old@1", early.poll(5, SECONDS));
            assertEquals("keep/a=kept\u00ff@1", early.poll(5, SECONDS));

            BlockingQueue<String> late = inbox(broker.client("keep-late"), "keep/a", 1);
            // A new subscription receives the stored retained message as soon as it subscribes.
            assertEquals("keep/a=kept\u00ff@1", late.poll(5, SECONDS));
            assertNull(pollShort(late), "only the last retained message is kept");
            assertNull(pollShort(early), "a retained message goes to the new subscriber alone");

            // A retained QoS 0 publish clears the stored message and is not kept itself, so the
            // next subscriber gets nothing.
            publisher.publish("keep/a", "cleared".getBytes(), 0, true);
            assertNull(pollShort(inbox(broker.client("keep-after-qos0"), "keep/a", 1)));
            publisher.publish("keep/a", "kept".getBytes(), 1, true);
            // A retained publish with an empty payload also clears the topic.
            publisher.publish("keep/a", new byte[0], 1, true);
            assertNull(pollShort(inbox(broker.client("keep-after-empty"), "keep/a", 1)));
        }
    }

    @Test
    void willIsPublishedWhenTheConnectionBreaks() throws Exception {
        try (TestBroker broker = new TestBroker().start()) {
            BlockingQueue<String> inbox = inbox(broker.client("will-sub"), "will/w", 1);
            // clean session, will flag, will QoS 1
            try (Socket socket = broker.rawConnect("MQTT", 4, 0x0E, 0, "will-client", "will/w", "gone")) {
                assertEquals(0, readConnAck(socket.getInputStream()));
                // Linger 0 makes close send a TCP reset with no DISCONNECT, an abnormal break that
                // should publish the will.
                socket.setSoLinger(true, 0);
            }
            assertEquals("will/w=gone@1", inbox.poll(5, SECONDS));
            assertTrue(await(broker.events, "offline will-client"));
        }
    }

    @Test
    void silentClientIsDroppedAfterOneAndAHalfKeepAlives() throws Exception {
        try (TestBroker broker = new TestBroker().start()) {
            BlockingQueue<String> inbox = inbox(broker.client("idle-sub"), "idle/w", 1);
            // Keep-alive of 1 second and a will on idle/w, then the socket sends nothing after
            // CONNECT.
            try (Socket socket = broker.rawConnect("MQTT", 4, 0x0E, 1, "idle-client", "idle/w", "timeout")) {
                InputStream in = socket.getInputStream();
                assertEquals(0, readConnAck(in));
                long start = System.currentTimeMillis();
                // read blocks until the server closes the socket, then returns -1.
                assertEquals(-1, in.read());
                long elapsed = System.currentTimeMillis() - start;
                // One and a half keep-alives is 1.5 s; the upper bound of 3.5 s leaves room for
                // timer lag.
                assertTrue(elapsed > 1500 && elapsed < 3500, "dropped after " + elapsed + " ms");
            }
            // Being dropped for silence counts as abnormal, so the will is published.
            assertEquals("idle/w=timeout@1", inbox.poll(5, SECONDS));
            assertTrue(await(broker.events, "offline idle-client"));
        }
    }

    @Test
    void decoderRefusalsAnswerWithTheirCodeThenClose() throws Exception {
        try (TestBroker broker = new TestBroker().start()) {
            // Protocol level 9 is unsupported, so the CONNACK carries code 1 and the server then
            // closes the connection.
            try (Socket socket = broker.rawConnect("MQTT", 9, 0x02, 0, "bad-level")) {
                assertEquals(1, readConnAck(socket.getInputStream()));
                assertEquals(-1, socket.getInputStream().read());
            }
            // MQIsdp level 3 is MQTT 3.1, which limits client ids to 23 characters; this
            // 24-character id gets code 2.
            try (Socket socket = broker.rawConnect("MQIsdp", 3, 0x02, 0, "a-client-id-of-24-chars!")) {
                assertEquals(2, readConnAck(socket.getInputStream()));
                assertEquals(-1, socket.getInputStream().read());
            }
        }
    }
}
