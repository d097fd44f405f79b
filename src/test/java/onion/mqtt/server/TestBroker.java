package onion.mqtt.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import onion.mqtt.server.event.IMqttConnectStatusEvent;
import onion.mqtt.server.event.IMqttSubscribeEvent;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Test helper: a broker from OnionMqttServer.create() on 127.0.0.1 and a free port, started on a
 * thread of its own, whose listeners write what they get into {@link #events}; plus Paho clients
 * and raw CONNECT packets for it. The managers are singletons shared by every broker in the JVM,
 * so each test uses its own client ids and topics.
 */
final class TestBroker implements AutoCloseable {

    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /** What the message event gets; a test reads it after the broker has released its own message. */
    final BlockingQueue<MqttPublishMessage> messages = new LinkedBlockingQueue<>();
    final MqttServerCreator creator = OnionMqttServer.create()
            .connectStatusListener(new IMqttConnectStatusEvent() {
                @Override
                public void online(Channel channel, String clientId) {
                    events.add("online " + clientId);
                }

                @Override
                public void offline(Channel channel, String clientId) {
                    events.add("offline " + clientId);
                }
            })
            .subscribeEvent(new IMqttSubscribeEvent() {
                @Override
                public void onSubscribe(Channel channel, String clientId, String topic, MqttQoS qoS) {
                    events.add("subscribe " + clientId + " " + topic);
                }

                @Override
                public void onUnsubscribe(Channel channel, String clientId, String topic) {
                    events.add("unsubscribe " + clientId + " " + topic);
                }
            })
            .messageEvent((channel, clientId, topic, qoS, message) -> messages.add(message));
    final MqttServerConfig config = new MqttServerConfig();
    MqttServer server;

    TestBroker() throws IOException {
        config.setHost("127.0.0.1");
        try (ServerSocket free = new ServerSocket(0)) {
            config.setPort(free.getLocalPort());
        }
        creator.config(config);
    }

    /** Builds the server, runs its blocking start() on a thread and waits until the port accepts. */
    TestBroker start() throws Exception {
        server = creator.build();
        new Thread(server::start).start();
        awaitListening(true);
        return this;
    }

    void awaitListening(boolean listening) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (isListening() != listening) {
            assertTrue(System.currentTimeMillis() < end, "port listening should be " + listening);
            Thread.sleep(50);
        }
    }

    private boolean isListening() {
        try (Socket ignored = new Socket("127.0.0.1", config.getPort())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop();
        }
    }

    String uri() {
        return "tcp://127.0.0.1:" + config.getPort();
    }

    static MqttConnectOptions options() {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        return options;
    }

    MqttClient client(String clientId) throws MqttException {
        return client(uri(), clientId, options());
    }

    static MqttClient client(String uri, String clientId, MqttConnectOptions options) throws MqttException {
        MqttClient client = new MqttClient(uri, clientId, new MemoryPersistence());
        client.setTimeToWait(5000);
        client.connect(options);
        return client;
    }

    /**
     * Subscribes the client and returns what arrives, as "topic=payload@qos", the payload read a
     * char a byte; a QoS 1 or 2 message without a packet id, which other clients refuse, is marked.
     */
    static BlockingQueue<String> inbox(MqttClient client, String filter, int qos) throws MqttException {
        BlockingQueue<String> inbox = new LinkedBlockingQueue<>();
        client.subscribe(filter, qos, (topic, message) ->
                inbox.add(topic + "=" + new String(message.getPayload(), StandardCharsets.ISO_8859_1) + "@" + message.getQos()
                        + (message.getQos() > 0 && message.getId() == 0 ? " without packet id" : "")));
        return inbox;
    }

    /** Subscribes the client at QoS 1 and returns the packet ids of what arrives. */
    static BlockingQueue<Integer> packetIds(MqttClient client, String filter) throws MqttException {
        BlockingQueue<Integer> ids = new LinkedBlockingQueue<>();
        client.subscribe(filter, 1, (topic, message) -> ids.add(message.getId()));
        return ids;
    }

    /** How many different packet ids the next count messages have; a missing message or id 0 fails. */
    static int distinct(BlockingQueue<Integer> ids, int count) throws InterruptedException {
        Set<Integer> distinct = new HashSet<>();
        for (int i = 0; i < count; i++) {
            Integer id = ids.poll(5, TimeUnit.SECONDS);
            assertTrue(id != null && id != 0, "packet id " + id);
            distinct.add(id);
        }
        return distinct.size();
    }

    /** Waits for the event, passing over others; false when it does not come within 5 s. */
    static boolean await(BlockingQueue<String> queue, String expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        for (String next; (next = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (next.equals(expected)) {
                return true;
            }
        }
        return false;
    }

    /** What arrives within half a second, or null. */
    static String pollShort(BlockingQueue<String> queue) throws InterruptedException {
        return queue.poll(500, TimeUnit.MILLISECONDS);
    }

    /** Opens a socket and writes a hand-made CONNECT: the flags byte, keep-alive, then the payload strings. */
    Socket rawConnect(String protocol, int level, int flags, int keepAlive, String... payload) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeString(body, protocol);
        body.write(level);
        body.write(flags);
        body.write(keepAlive >> 8);
        body.write(keepAlive);
        for (String field : payload) {
            writeString(body, field);
        }
        Socket socket = new Socket("127.0.0.1", config.getPort());
        socket.setSoTimeout(5000);
        socket.getOutputStream().write(new byte[]{0x10, (byte) body.size()});
        body.writeTo(socket.getOutputStream());
        return socket;
    }

    private static void writeString(ByteArrayOutputStream out, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.write(bytes.length >> 8);
        out.write(bytes.length);
        out.writeBytes(bytes);
    }

    /** Reads the CONNACK's return code, checking its first three bytes. */
    static int readConnAck(InputStream in) throws IOException {
        assertTrue(in.read() == 0x20 && in.read() == 2 && in.read() >= 0, "CONNACK expected");
        return in.read();
    }
}
