/*
 * Second step of a QoS 2 delivery from the server to a subscriber, echoing the subscriber's packet
 * id back.
 */
package onion.mqtt.server.processor;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * PUBREC from a subscriber of a QoS 2 message: answered with PUBREL.
 */
public class PubRecProcessor extends AbstractMqttServerProcessor<MqttMessage> {

    @Override
    public void process(Channel channel, MqttMessage message) {
        // MQTT 3.1.1 requires fixed-header QoS 1 on PUBREL; the incoming variable header, which
        // carries the packet id, is reused so the subscriber can pair this with its PUBREC.
        writeAndFlush(channel, new MqttMessage(new MqttFixedHeader(MqttMessageType.PUBREL, false,
                MqttQoS.AT_LEAST_ONCE, false, 0), message.variableHeader()));
    }
}
