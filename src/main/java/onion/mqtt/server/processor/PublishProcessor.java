/*
 * Handles an incoming PUBLISH. After an optional permission check, it acknowledges QoS 1 with
 * PUBACK and QoS 2 with PUBREC. It then updates the retained store, forwards the payload to every
 * matching subscriber other than the publisher, and hands a copy of the message to the message
 * listener on another thread. The payload is copied once into a byte array that backs the retained
 * record, every forwarded packet and the listener's copy, so nothing needs the inbound buffer
 * after process returns.
 */
package onion.mqtt.server.processor;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import onion.mqtt.server.MqttServerCreator;
import onion.mqtt.server.auth.IMqttServerPublishAuth;
import onion.mqtt.server.event.IMqttMessageEvent;
import onion.mqtt.server.manager.MessageManager;
import onion.mqtt.server.manager.SessionManager;
import onion.mqtt.server.manager.SubscribeManager;
import onion.mqtt.server.store.MessageStore;
import onion.mqtt.server.store.SessionStore;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishProcessor extends AbstractMqttServerProcessor<MqttPublishMessage> {

    // 调试打印
    static final Logger log = LoggerFactory.getLogger(PublishProcessor.class);

    // 处理器
    private final IMqttMessageEvent messageEvent;
    private final IMqttServerPublishAuth publishHandler;

    public PublishProcessor(MqttServerCreator serverBuilder) {
        this.messageEvent = serverBuilder.getMessageEvent();
        this.publishHandler = serverBuilder.getPublishAuth();
    }

    @Override
    public void process(Channel channel, MqttPublishMessage message) {
        // 消息内容为空
        if (ObjectUtils.isEmpty(message)) {
            return;
        }
        // 基本信息
        String clientId = getClientId(channel);
        MqttFixedHeader fixedHeader = message.fixedHeader();
        MqttQoS mqttQoS = fixedHeader.qosLevel();
        MqttPublishVariableHeader variableHeader = message.variableHeader();
        String topic = variableHeader.topicName();
        int packetId = variableHeader.packetId();
        log.debug("Publish - clientId: {}, topic: {}, mqttQos: {}, packetId: {}",
                clientId, topic, mqttQoS, packetId);

        if (publishHandler != null) {
            // 用户权限控制
            boolean verifyPermission = publishHandler.verifyPermission(channel, clientId, topic, mqttQoS,
                    fixedHeader.isRetain());
            // 认证失败则不处理
            if (!verifyPermission) {
                // A denied publish is dropped silently: no acknowledgement, no retained update and
                // no forwarding.
                return;
            }
        }
        // Acknowledgements are queued before forwarding; QoS 0 gets none.
        switch (mqttQoS) {
            case AT_LEAST_ONCE:
                if (packetId != -1) {
                    MqttMessage messageAck = MqttMessageBuilders.pubAck().packetId(packetId).build();
                    channel.eventLoop().execute(() -> channel.writeAndFlush(messageAck));
                    log.debug("Publish - PubAck send clientId:{} topicName:{} mqttQoS:{} packetId:{}",
                            clientId, topic, mqttQoS, packetId);
                }
                break;
            case EXACTLY_ONCE:
                if (packetId != -1) {
                    // Forwarding below happens right away, not after the client's PUBREL.
                    MqttFixedHeader mqttFixedHeader =
                            new MqttFixedHeader(MqttMessageType.PUBREC, false, MqttQoS.AT_MOST_ONCE,
                                    false, 0);
                    MqttMessage mqttMessage = new MqttMessage(mqttFixedHeader,
                            MqttMessageIdVariableHeader.from(packetId));
                    channel.eventLoop().execute(() -> channel.writeAndFlush(mqttMessage));
                    log.debug("Publish - PubRec send clientId:{} topicName:{} mqttQoS:{} packetId:{}",
                            clientId, topic, mqttQoS, packetId);
                }
                break;
            default:
                break;
        }

        invokeListenerForPublish(channel, clientId, mqttQoS, topic, message);

    }

    /**
     * 收到客户端来的publish消息
     */
    private void invokeListenerForPublish(Channel channel, String clientId, MqttQoS mqttQoS, String topic,
                                          MqttPublishMessage message) {
        log.debug("publish topic: {}, clientId: {}, Qos: {}", topic, clientId, mqttQoS.value());
        MqttFixedHeader fixedHeader = message.fixedHeader();
        // getBytes with an explicit index copies the payload without moving its readerIndex.
        byte[] messageBytes = new byte[message.payload().readableBytes()];
        message.payload().getBytes(message.payload().readerIndex(), messageBytes);
        // The UTF-8 text is used here only to test for an empty payload.
        String mqttMessage = new String(messageBytes, StandardCharsets.UTF_8);
        boolean isRetain = fixedHeader.isRetain();
        if (isRetain) {
            // 保存消息
            if (MqttQoS.AT_MOST_ONCE != mqttQoS && !StringUtils.isEmpty(mqttMessage)) {
                MessageStore retainMessage = new MessageStore();
                retainMessage.setClientId(clientId);
                retainMessage.setTopic(topic);
                retainMessage.setQoS(fixedHeader.qosLevel().value());
                retainMessage.setRetain(true);
                retainMessage.setTimestamp(System.currentTimeMillis());
                retainMessage.setPayload(messageBytes);
                MessageManager.getInstance().addRetainMessage(retainMessage);
            } else {
                // 清空消息
                MessageManager.getInstance().removeRetainMessage(topic);
            }
        }

        // A client matched by several filters, or subscribed twice, gets one copy per matching
        // entry.
        SubscribeManager.getInstance().searchSubscribe(topic).forEach(subscribeStore -> {
            // 订阅者收到MQTT消息
            if (!clientId.equals(subscribeStore.getClientId())) {
                log.debug("publish topic: {}, clientId: {}", topic, subscribeStore.getClientId());
                SessionStore session = SessionManager.getInstance().getSession(subscribeStore.getClientId());
                if (session != null) {
                    if (session.getChannel() != null) {
                        // Forwarded with the publisher's QoS and retain flag and a message id from
                        // the receiving session; the subscription's own QoS is not applied.
                        // wrappedBuffer shares messageBytes across all packets without copying,
                        // and the array is not written after it is filled.
                        MqttPublishMessage msg = MqttMessageBuilders.publish()
                                .topicName(topic)
                                .qos(mqttQoS)
                                .payload(Unpooled.wrappedBuffer(messageBytes))
                                .retained(isRetain)
                                .messageId(session.nextMessageId())
                                .build();
                        // 不关心执行结果
                        session.getChannel().writeAndFlush(msg).addListener(future ->
                                log.debug("publish topic: {}, clientId: {}, result: {}", topic, subscribeStore.getClientId(),
                                        future.isSuccess()));
                    }
                }
            }
        });

        // The decoded message is released once channelRead0 returns, so the listener gets a copy.
        MqttPublishMessage eventMessage = message.replace(Unpooled.wrappedBuffer(messageBytes));
        // Runs on the common ForkJoin pool so the listener does not hold up the I/O thread;
        // failures are logged without the exception.
        CompletableFuture.runAsync(() -> {
            try {
                //  接收来自客户端的消息监听
                if (messageEvent != null) {
                    messageEvent.onMessage(channel, clientId, topic, mqttQoS, eventMessage);
                }
            } catch (Throwable e) {
                log.error("publish publishEvent fail clientId: {}.", clientId);
            }
        });

    }


}
