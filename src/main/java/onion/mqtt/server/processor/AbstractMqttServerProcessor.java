/*
 * Base for per-packet processors: subclasses implement process and share helpers that read the
 * client id stored on the channel and queue writes and closes on the channel's event loop.
 */
package onion.mqtt.server.processor;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.util.AttributeKey;

import onion.mqtt.server.MqttServerConst;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMqttServerProcessor<T extends MqttMessage> {

    static final Logger log = LoggerFactory.getLogger(AbstractMqttServerProcessor.class);

    /**
     * 消息处理者
     */
    public abstract void process(Channel channel, T message);

    /**
     * Returns null until ConnectProcessor has stored the id on the channel.
     */
    public String getClientId(Channel channel) {
        return (String) channel.attr(AttributeKey.valueOf(MqttServerConst.CLIENT_ID)).get();
    }

    /**
     * 向客户端返回消息
     */
    public void writeAndFlush(Channel channel, MqttMessage message) {
        // The write runs as a task on the channel's event loop, after any tasks queued there
        // earlier.
        channel.eventLoop().execute(() -> channel.writeAndFlush(message));
    }

    /**
     * 关闭通道. Queued like writeAndFlush, so a reply written just before goes out first.
     */
    public synchronized void close(Channel channel) {
        channel.eventLoop().execute(() -> channel.close().addListener(future -> {
            log.debug("channel close clientId: {}", channel.attr(AttributeKey.valueOf(MqttServerConst.CLIENT_ID)).get());
            if (!future.isSuccess()) {
                log.error("channel close error ");
            }
        }));

    }


}
