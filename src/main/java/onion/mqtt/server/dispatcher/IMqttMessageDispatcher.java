/*
 * Declares the two ways stored messages leave the server: will messages and retained messages,
 * each given a channel and a list of messages.
 */
package onion.mqtt.server.dispatcher;

import io.netty.channel.Channel;

import java.util.List;

import onion.mqtt.server.store.MessageStore;

public interface IMqttMessageDispatcher {

    /**
     * 分发遗嘱消息
     */
    void dispatchWillMsg(Channel channel, List<MessageStore> messageList);

    /**
     * 分发保留消息
     */
    void dispatchRetainMsg(Channel channel, List<MessageStore> messageList);


}
