/*
 * Integration tests that run the broker through TestBroker and drive it with Paho clients. They
 * cover start and stop, CONNECT acceptance and refusal, kept sessions, takeover by a duplicate
 * client id, wildcard routing, the auth hooks, the QoS 1 and 2 handshakes, ping and clean
 * disconnect. Many steps wait on broker.events entries such as "offline id" so that a server-side
 * step has finished before the next assertion. subscribersOf reads SubscribeManager directly for
 * what a client cannot observe.
 */
package onion.mqtt.server;

import static onion.mqtt.server.TestBroker.await;
import static onion.mqtt.server.TestBroker.distinct;
import static onion.mqtt.server.TestBroker.inbox;
import static onion.mqtt.server.TestBroker.packetIds;
import static onion.mqtt.server.TestBroker.pollShort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static java.util.concurrent.TimeUnit.SECONDS;

import io.netty.handler.codec.mqtt.MqttPublishMessage;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Collectors;

import onion.mqtt.server.manager.SubscribeManager;
import onion.mqtt.server.store.SubscribeStore;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;

/**
 * The core jobs against a real MQTT client: connect, subscribe, publish routing, QoS, ping and
 * disconnect.
 */
class MqttServerTest {

    @Test
    void creatorStartsAndStopsTheBroker() throws Exception {
        try (TestBroker broker = new TestBroker()) {
            // start runs on its own thread so the test thread can wait for the listener and then
            // call stop.
            new Thread(broker.creator::start).start();
            broker.awaitListening(true);
            broker.creator.stop();
            broker.awaitListening(false);
        }
    }

    @Test
    void connectIsAcceptedOrRefusedWithItsCode() throws Exception {
        try (TestBroker broker = new TestBroker()) {
            // Hooks are set before start; processors such as SubscribeProcessor copy them from the
            // creator in their constructors.
            broker.creator.connectAuthHandler((channel, clientId, username, password) -> !"intruder".equals(clientId));
            broker.start();
            broker.client("conn-ok").disconnect();
            // The online event shows the connect-status listener ran for the accepted client.
            assertTrue(await(broker.events, "online conn-ok"));

            // An empty id fails with Paho's invalid-client-id reason; an id the hook refuses fails
            // with the failed-authentication reason.
            MqttException blank = assertThrows(MqttException.class, () -> broker.client(""));
            assertEquals(MqttException.REASON_CODE_INVALID_CLIENT_ID, blank.getReasonCode());
            MqttException refused = assertThrows(MqttException.class, () -> broker.client("intruder"));
            assertEquals(MqttException.REASON_CODE_FAILED_AUTHENTICATION, refused.getReasonCode());
        }
    }

    @Test
    void onlyAKeptSessionIsPresentAndACleanConnectEndsIt() throws Exception {
        try (TestBroker broker = new TestBroker().start()) {
            MqttClient client = new MqttClient(broker.uri(), "sess-kept", new MemoryPersistence());
            MqttConnectOptions options = TestBroker.options();
            options.setCleanSession(false);
            // The first connect with cleanSession false finds no stored session.
            assertFalse(client.connectWithResult(options).getSessionPresent());
            client.subscribe("sess/t");
            client.disconnect();
            // Waiting for the offline event makes sure the server handled the DISCONNECT before
            // reconnecting.
            assertTrue(await(broker.events, "offline sess-kept"));
            // The reconnect finds the kept session, and the sess/t subscription is still
            // registered.
            assertTrue(client.connectWithResult(options).getSessionPresent());
            assertFalse(subscribersOf("sess/t").isEmpty());
            client.disconnect();
            assertTrue(await(broker.events, "offline sess-kept"));

            options.setCleanSession(true);
            // A clean-session connect reports no session present and removes the old
            // subscriptions.
            assertFalse(client.connectWithResult(options).getSessionPresent());
            assertTrue(subscribersOf("sess/t").isEmpty());
        }
    }

    @Test
    void secondConnectionWithTheSameIdTakesOver() throws Exception {
        try (TestBroker broker = new TestBroker().start()) {
            MqttClient first = broker.client("conn-twice");
            MqttClient second = broker.client("conn-twice");
            // Waits up to 5 s, 50 steps of 100 ms, for the server to drop the first connection.
            for (int i = 0; i < 50 && first.isConnected(); i++) {
                Thread.sleep(100);
            }
            assertTrue(!first.isConnected() && second.isConnected());
        }
    }

    @Test
    void publishIsRoutedToMatchingSubscribersUntilTheyUnsubscribe() throws Exception {
        try (TestBroker broker = new TestBroker().start()) {
            MqttClient plus = broker.client("route-plus");
            MqttClient hash = broker.client("route-hash");
            MqttClient publisher = broker.client("route-pub");
            // route/+/c matches route/b/c; route/# matches it and also route itself; route/b
            // matches neither.
            BlockingQueue<String> plusInbox = inbox(plus, "route/+/c", 0);
            BlockingQueue<String> hashInbox = inbox(hash, "route/#", 0);
            BlockingQueue<String> ownInbox = inbox(publisher, "route/#", 0);
            broker.client("route-parent").subscribe("route/b");
            // The subscribe event confirms the server registered the filters before anything is
            // published.
            assertTrue(await(broker.events, "subscribe route-plus route/+/c"));

            publisher.publish("route/b/c", "hello".getBytes(), 0, false);
            assertEquals("route/b/c=hello@0", plusInbox.poll(5, SECONDS));
            assertEquals("route/b/c=hello@0", hashInbox.poll(5, SECONDS));
            // broker.messages also receives the publish, with its topic and payload intact.
            MqttPublishMessage event = broker.messages.poll(5, SECONDS);
            assertEquals("route/b/c", event.variableHeader().topicName());
            assertEquals("hello", event.payload().toString(StandardCharsets.UTF_8));
            // The publisher's own matching subscription gets nothing: the test expects a client's
            // publish not to be echoed back to it.
            assertNull(pollShort(ownInbox));
            publisher.publish("route", "parent".getBytes(), 0, false);
            // # also matches its parent level, so the topic route reaches route/#.
            assertEquals("route=parent@0", hashInbox.poll(5, SECONDS));
            // Paho itself drops what matches none of its filters, so the broker's match is asked directly
            assertTrue(subscribersOf("route/b/c").stream().noneMatch("route-parent"::equals));

            plus.unsubscribe("route/+/c");
            assertTrue(await(broker.events, "unsubscribe route-plus route/+/c"));
            publisher.publish("route/b/c", "again".getBytes(), 0, false);
            assertEquals("route/b/c=again@0", hashInbox.poll(5, SECONDS));
            // After unsubscribing, only route-hash still receives route/b/c.
            assertNull(pollShort(plusInbox));
        }
    }

    @Test
    void subscribeAndPublishAuthRefusalsStopDelivery() throws Exception {
        try (TestBroker broker = new TestBroker()) {
            // The subscribe hook refuses filters under deny/; the publish hook drops topics
            // starting with auth/secret.
            broker.creator.subscribeAuthHandler((channel, clientId, topic, qoS) -> !topic.startsWith("deny/"))
                    .publishAuthHandler((channel, clientId, topic, qoS, retain) -> !topic.startsWith("auth/secret"));
            broker.start();
            MqttClient subscriber = broker.client("auth-sub");
            MqttClient publisher = broker.client("auth-pub");
            int[] granted = subscriber.subscribeWithResponse(new String[]{"deny/x", "auth/#"}).getGrantedQos();
            // 0x80 is the SUBACK failure code for deny/x; auth/# is granted the QoS 1 that Paho
            // asks for by default.
            assertEquals(0x80, granted[0]);
            assertEquals(1, granted[1]);
            BlockingQueue<String> inbox = inbox(subscriber, "auth/#", 0);

            // deny/x has no subscriber; auth/secret matches auth/# but is dropped by the publish
            // hook, so only auth/open arrives.
            publisher.publish("deny/x", "no".getBytes(), 0, false);
            publisher.publish("auth/secret", "no".getBytes(), 0, false);
            publisher.publish("auth/open", "yes".getBytes(), 0, false);
            assertEquals("auth/open=yes@0", inbox.poll(5, SECONDS));
            assertNull(pollShort(inbox));
        }
    }

    @Test
    void qosHandshakesComplete() throws Exception {
        try (TestBroker broker = new TestBroker().start()) {
            MqttClient subscriber = broker.client("qos-sub");
            MqttClient publisher = broker.client("qos-pub");
            BlockingQueue<String> inbox = inbox(subscriber, "qos/t", 2);
            // publish blocks until PUBACK, or PUBREC then PUBCOMP, or fails after the client's 5 s wait
            publisher.publish("qos/t", "one".getBytes(), 1, false);
            assertEquals("qos/t=one@1", inbox.poll(5, SECONDS));
            publisher.publish("qos/t", "two".getBytes(), 2, false);
            assertEquals("qos/t=two@2", inbox.poll(5, SECONDS));

            // ten QoS 1 publishes at once: each is forwarded with a packet id of its own
            BlockingQueue<Integer> ids = packetIds(subscriber, "qos/ids");
            // An async client sends the ten publishes without waiting for each PUBACK, so they
            // overlap on the server.
            MqttAsyncClient burst = new MqttAsyncClient(broker.uri(), "qos-burst", new MemoryPersistence());
            burst.connect(TestBroker.options()).waitForCompletion(5000);
            for (int i = 0; i < 10; i++) {
                burst.publish("qos/ids", new byte[]{'n'}, 1, false);
            }
            assertEquals(10, distinct(ids, 10));
        }
    }

    @Test
    void pingKeepsAShortKeepAliveConnected() throws Exception {
        try (TestBroker broker = new TestBroker().start()) {
            MqttConnectOptions options = TestBroker.options();
            // With a keep-alive of 1 s, the 4 s sleep spans several periods, so the client stays
            // connected only if its PINGREQs are answered.
            options.setKeepAliveInterval(1);
            MqttClient client = TestBroker.client(broker.uri(), "ping-client", options);
            Thread.sleep(4000);
            assertTrue(client.isConnected());
        }
    }

    @Test
    void disconnectCallsOfflineAndDropsTheWill() throws Exception {
        try (TestBroker broker = new TestBroker().start()) {
            BlockingQueue<String> inbox = inbox(broker.client("bye-sub"), "bye/will", 0);
            MqttConnectOptions options = TestBroker.options();
            // A will is set but the client disconnects cleanly, so the will must not be published.
            options.setWill("bye/will", "gone".getBytes(), 0, false);
            TestBroker.client(broker.uri(), "bye-client", options).disconnect();
            assertTrue(await(broker.events, "offline bye-client"));
            assertNull(pollShort(inbox));
        }
    }

    /** The client ids whose subscriptions the broker matches to the topic. */
    private static List<String> subscribersOf(String topic) {
        return SubscribeManager.getInstance().searchSubscribe(topic).stream()
                .map(SubscribeStore::getClientId).collect(Collectors.toList());
    }
}
