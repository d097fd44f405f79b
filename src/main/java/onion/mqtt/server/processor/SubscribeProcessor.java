/*
 * Handles SUBSCRIBE. Each topic filter is checked against the optional subscribe auth hook. A
 * refused filter gets FAILURE; an allowed one is stored, replacing the client's earlier
 * subscription to the same filter, and is granted the QoS it asked for. One SUBACK answers the
 * whole packet, with its codes in the order of the filters. Retained messages for each granted
 * filter are looked up inside the loop and sent afterwards, in a task on the channel's event loop.
 */
package onion.mqtt.server.processor;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;

import java.util.ArrayList;
import java.util.List;

import onion.mqtt.server.MqttServerCreator;
import onion.mqtt.server.auth.IMqttServerSubscribeAuth;
import onion.mqtt.server.dispatcher.IMqttMessageDispatcher;
import onion.mqtt.server.dispatcher.MqttMessageDispatcher;
import onion.mqtt.server.event.IMqttSubscribeEvent;
import onion.mqtt.server.manager.MessageManager;
import onion.mqtt.server.manager.SubscribeManager;
import onion.mqtt.server.store.MessageStore;
import onion.mqtt.server.store.SubscribeStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscribeProcessor extends AbstractMqttServerProcessor<MqttSubscribeMessage> {

    static final Logger log = LoggerFactory.getLogger(SubscribeProcessor.class);

    private final IMqttServerSubscribeAuth subscribeAuth;
    private final IMqttSubscribeEvent subscribeEvent;
    /**
     * A dispatcher of this processor's own, used here only to send retained messages.
     */
    private final IMqttMessageDispatcher messageDispatcher = new MqttMessageDispatcher();

    public SubscribeProcessor(MqttServerCreator serverBuilder) {
        this.subscribeAuth = serverBuilder.getSubscribeAuth();
        this.subscribeEvent = serverBuilder.getSubscribeEvent();
    }

    @Override
    public void process(Channel channel, MqttSubscribeMessage message) {
        String clientId = getClientId(channel);
        // The SUBACK reuses the SUBSCRIBE's packet id so the client can pair the two.
        MqttMessageBuilders.SubAckBuilder subAck = MqttMessageBuilders.subAck()
                .packetId(message.variableHeader().messageId());
        // Holds one list per granted filter; refused filters add none, so they never get retained
        // messages.
        List<List<MessageStore>> retainMessages = new ArrayList<>();
        // Example: filters a/#, deny/x, b with only deny/x refused give codes granted, 0x80,
        // granted, and two retained lists.
        for (MqttTopicSubscription subscription : message.payload().topicSubscriptions()) {
            String topic = subscription.topicName();
            MqttQoS qoS = subscription.qualityOfService();
            // 订阅权限控制
            if (subscribeAuth != null && !subscribeAuth.verifyPermission(channel, clientId, topic, qoS)) {
                // FAILURE is encoded as 0x80 in the SUBACK; continue skips storing, the retained
                // lookup and the subscribe event for this filter.
                subAck.addGrantedQos(MqttQoS.FAILURE);
                continue;
            }
            SubscribeStore subscribeStore = new SubscribeStore();
            subscribeStore.setClientId(clientId);
            subscribeStore.setTopic(topic);
            // 同一过滤器的订阅被替换
            SubscribeManager.getInstance().removeSubscribeByClient(clientId, topic);
            SubscribeManager.getInstance().addSubscribe(subscribeStore);
            // The requested QoS is granted unchanged; SubscribeStore itself records no QoS.
            subAck.addGrantedQos(qoS);
            retainMessages.add(MessageManager.getInstance().getRetainMessage(topic));
            log.debug("Subscribe - clientId: {}, topic: {}, qos: {}", clientId, topic, qoS);
            if (subscribeEvent != null) {
                subscribeEvent.onSubscribe(channel, clientId, topic, qoS);
            }
        }
        writeAndFlush(channel, subAck.build());
        // 保留消息, looked up with the subscription and queued behind the SUBACK
        channel.eventLoop().execute(() -> retainMessages.forEach(messages -> messageDispatcher.dispatchRetainMsg(channel,
                messages)));
    }
}
