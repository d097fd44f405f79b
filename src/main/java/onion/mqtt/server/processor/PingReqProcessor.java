/*
 * Answers each PINGREQ with Netty's shared PINGRESP message, flushed at once, without reading or
 * changing session state.
 */
package onion.mqtt.server.processor;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;

public class PingReqProcessor extends AbstractMqttServerProcessor<MqttMessage> {

    @Override
    public void process(Channel channel, MqttMessage message) {
        writeAndFlush(channel, MqttMessage.PINGRESP);
    }
}
