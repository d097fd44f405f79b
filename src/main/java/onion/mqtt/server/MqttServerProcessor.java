/*
 * Maps each MQTT packet type to its own processor class and creates a new processor for every
 * packet, so no processor instance carries anything from one message to the next. The connect,
 * disconnect, subscribe, unsubscribe and publish processors receive the shared MqttServerCreator;
 * the ping and acknowledgement processors take no arguments. DISCONNECT and PINGREQ carry no body
 * to process, so null is passed as the message.
 */
package onion.mqtt.server;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;

import onion.mqtt.server.processor.ConnectProcessor;
import onion.mqtt.server.processor.DisConnectProcessor;
import onion.mqtt.server.processor.PingReqProcessor;
import onion.mqtt.server.processor.PubAckProcessor;
import onion.mqtt.server.processor.PubCompProcessor;
import onion.mqtt.server.processor.PubRecProcessor;
import onion.mqtt.server.processor.PubRelProcessor;
import onion.mqtt.server.processor.PublishProcessor;
import onion.mqtt.server.processor.SubscribeProcessor;
import onion.mqtt.server.processor.UnSubscribeProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttServerProcessor {

    static final Logger log = LoggerFactory.getLogger(MqttServerProcessor.class);

    /**
     * Shared with every processor built here, so all connections see the same configuration and
     * listeners.
     */
    private final MqttServerCreator serverBuilder;

    public MqttServerProcessor(MqttServerCreator serverBuilder) {
        this.serverBuilder = serverBuilder;
    }

    public void connect(Channel channel, MqttConnectMessage message) {
        new ConnectProcessor(serverBuilder).process(channel, message);
    }

    public void disconnect(Channel channel) {
        new DisConnectProcessor(serverBuilder).process(channel, null);
    }

    public void subscribe(Channel channel, MqttSubscribeMessage message) {
        new SubscribeProcessor(serverBuilder).process(channel, message);
    }

    public void unsubscribe(Channel channel, MqttUnsubscribeMessage message) {
        new UnSubscribeProcessor(serverBuilder).process(channel, message);
    }

    public void publish(Channel channel, MqttPublishMessage message) {
        new PublishProcessor(serverBuilder).process(channel, message);
    }

    public void pingReq(Channel channel) {
        new PingReqProcessor().process(channel, null);
    }

    /**
     * A PINGRESP from a client needs no answer, so it is accepted and ignored.
     */
    public void pingRes(Channel channel) {
    }

    public void pubAck(Channel channel, MqttMessage message) {
        new PubAckProcessor().process(channel, message);
    }

    /**
     * PUBREC, PUBREL and PUBCOMP each have their own processor, matching the three later steps of
     * the QoS 2 handshake after PUBLISH.
     */
    public void pubRec(Channel channel, MqttMessage message) {
        new PubRecProcessor().process(channel, message);
    }

    public void pubRel(Channel channel, MqttMessage message) {
        new PubRelProcessor().process(channel, message);
    }

    public void pubComp(Channel channel, MqttMessage message) {
        new PubCompProcessor().process(channel, message);
    }

}
