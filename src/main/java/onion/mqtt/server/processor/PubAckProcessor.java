package onion.mqtt.server.processor;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The end of a QoS 1 delivery from the server; nothing to answer.
 */
public class PubAckProcessor extends AbstractMqttServerProcessor<MqttMessage> {

    static final Logger log = LoggerFactory.getLogger(PubAckProcessor.class);

    @Override
    public void process(Channel channel, MqttMessage message) {
        log.debug("PubAck - clientId: {}, {}", getClientId(channel), message.variableHeader());
    }
}
