/*
 * Turns stored MessageStore records into MQTT PUBLISH packets and writes them out. Retained
 * messages go only to the channel passed in. Will messages are fanned out to every session whose
 * subscription filter matches the message topic, as found by SubscribeManager.searchSubscribe.
 * Both paths build packets through buildPublishMsg and take a fresh message id from the receiving
 * session for each packet, so one stored message gets a different id per recipient.
 */
package onion.mqtt.server.dispatcher;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.util.AttributeKey;

import java.util.List;

import onion.mqtt.server.MqttServerConst;
import onion.mqtt.server.manager.SessionManager;
import onion.mqtt.server.manager.SubscribeManager;
import onion.mqtt.server.store.MessageStore;
import onion.mqtt.server.store.SessionStore;
import onion.mqtt.server.store.SubscribeStore;

import org.apache.commons.lang3.ObjectUtils;

public class MqttMessageDispatcher implements IMqttMessageDispatcher {


    @Override
    public void dispatchRetainMsg(Channel channel, List<MessageStore> messageList) {
        // Retained messages go to the channel that has just subscribed, not to every subscriber.
        SessionStore session = SessionManager.getInstance()
            .getSession((String) channel.attr(AttributeKey.valueOf(MqttServerConst.CLIENT_ID)).get());
        // Nothing is sent when the channel has no client id attribute or no registered session,
        // since the message ids come from that session.
        if (session != null) {
            messageList.forEach(message -> channel.writeAndFlush(buildPublishMsg(message, session.nextMessageId())));
        }
    }

    @Override
    public void dispatchWillMsg(Channel channel, List<MessageStore> messageList) {
        dispatchPublishMsg(channel, messageList);
    }

    private void dispatchPublishMsg(Channel channel, List<MessageStore> messageList) {
        // isEmpty is true for both a null list and an empty one, so either returns without sending
        // anything.
        if (ObjectUtils.isEmpty(messageList)) {
            return;
        }
        messageList.forEach(message -> {
            if (message != null) {
                List<SubscribeStore> subscribeStores = SubscribeManager.getInstance()
                    .searchSubscribe(message.getTopic());
                subscribeStores.forEach(subscribeStore -> {
                    SessionStore session = SessionManager.getInstance()
                        .getSession(subscribeStore.getClientId());
                    // Subscribers without a registered session are skipped, so one missing session
                    // does not stop delivery to the rest.
                    if (session != null) {
                        session.getChannel().writeAndFlush(buildPublishMsg(message, session.nextMessageId()));
                    }
                });
            }
        });
    }

    /**
     * Copies the stored payload into a new heap buffer, so each packet owns its bytes; the stored
     * QoS number is mapped back to MqttQoS.
     */
    private MqttPublishMessage buildPublishMsg(MessageStore message, int messageId) {
        return MqttMessageBuilders.publish()
            .topicName(message.getTopic())
            .retained(message.isRetain())
            .qos(MqttQoS.valueOf(message.getQoS()))
            .payload(Unpooled.buffer().writeBytes(message.getPayload()))
            .messageId(messageId)
            .build();
    }
}
