/*
 * Last step of a client's QoS 2 publish to the server, with no state kept between PUBREC and
 * PUBCOMP.
 */
package onion.mqtt.server.processor;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * PUBREL from a client ends its QoS 2 publish: answered with PUBCOMP.
 */
public class PubRelProcessor extends AbstractMqttServerProcessor<MqttMessage> {

    @Override
    public void process(Channel channel, MqttMessage message) {
        // PUBCOMP goes out with fixed-header QoS 0 and the PUBREL's own variable header, so its
        // packet id matches the one the client released.
        writeAndFlush(channel, new MqttMessage(new MqttFixedHeader(MqttMessageType.PUBCOMP, false,
                MqttQoS.AT_MOST_ONCE, false, 0), message.variableHeader()));
    }
}
