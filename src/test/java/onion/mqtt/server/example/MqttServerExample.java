/*
 * Runs a broker built by OnionMqttServer.create() and prints each online, offline, subscribe,
 * unsubscribe and message event to standard output, decoding message payloads as UTF-8. The config
 * is handed to the creator first, the listeners are registered next, and start() ends the chain.
 */
package onion.mqtt.server.example;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.nio.charset.StandardCharsets;

import onion.mqtt.server.MqttServerConfig;
import onion.mqtt.server.OnionMqttServer;
import onion.mqtt.server.event.IMqttConnectStatusEvent;
import onion.mqtt.server.event.IMqttSubscribeEvent;

/**
 * Starts a broker on the port given as the first argument (1883 without one) and prints what its
 * listeners receive. Blocks until the process is stopped.
 */
public class MqttServerExample {

    public static void main(String[] args) {
        MqttServerConfig config = new MqttServerConfig();
        // Only the port is set, so the host stays at the config's default; a non-numeric argument
        // such as "abc" throws NumberFormatException before any server is built.
        config.setPort(args.length > 0 ? Integer.parseInt(args[0]) : 1883);

        OnionMqttServer.create()
                .config(config)
                .connectStatusListener(new IMqttConnectStatusEvent() {
                    @Override
                    public void online(Channel channel, String clientId) {
                        System.out.println("online: " + clientId);
                    }

                    @Override
                    public void offline(Channel channel, String clientId) {
                        System.out.println("offline: " + clientId);
                    }
                })
                .subscribeEvent(new IMqttSubscribeEvent() {
                    @Override
                    public void onSubscribe(Channel channel, String clientId, String topic, MqttQoS qoS) {
                        // The QoS prints as its enum constant name, for example AT_LEAST_ONCE for
                        // level 1.
                        System.out.println("subscribe: " + clientId + " " + topic + " " + qoS);
                    }

                    @Override
                    public void onUnsubscribe(Channel channel, String clientId, String topic) {
                        System.out.println("unsubscribe: " + clientId + " " + topic);
                    }
                })
                .messageEvent((Channel channel, String clientId, String topic, MqttQoS qoS, MqttPublishMessage message) ->
                        System.out.println("message: " + clientId + " " + topic + " " + qoS + " "
                                + message.payload().toString(StandardCharsets.UTF_8)))
                .start();
    }
}
