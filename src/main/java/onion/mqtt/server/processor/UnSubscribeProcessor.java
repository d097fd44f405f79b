package onion.mqtt.server.processor;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;

import onion.mqtt.server.MqttServerCreator;
import onion.mqtt.server.event.IMqttSubscribeEvent;
import onion.mqtt.server.manager.SubscribeManager;

/**
 * Handles UNSUBSCRIBE: each listed filter is removed from the client's subscriptions and reported
 * to the optional subscribe event, then one UNSUBACK answers the packet.
 */
public class UnSubscribeProcessor extends AbstractMqttServerProcessor<MqttUnsubscribeMessage> {

    private final IMqttSubscribeEvent subscribeEvent;

    public UnSubscribeProcessor(MqttServerCreator serverBuilder) {
        this.subscribeEvent = serverBuilder.getSubscribeEvent();
    }

    @Override
    public void process(Channel channel, MqttUnsubscribeMessage message) {
        String clientId = getClientId(channel);
        for (String topic : message.payload().topics()) {
            // The removal result is not checked, so a filter the client never held is still
            // reported through onUnsubscribe.
            SubscribeManager.getInstance().removeSubscribeByClient(clientId, topic);
            if (subscribeEvent != null) {
                subscribeEvent.onUnsubscribe(channel, clientId, topic);
            }
        }
        // The UNSUBACK carries the request's packet id and is sent once after every filter has
        // been handled.
        writeAndFlush(channel, MqttMessageBuilders.unsubAck()
                .packetId(message.variableHeader().messageId()).build());
    }
}
