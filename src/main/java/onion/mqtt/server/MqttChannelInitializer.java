/*
 * Builds the pipeline of each accepted socket: idle detection on the keep-alive period, MQTT
 * decoding with a message size limit, MQTT encoding, and then the shared inbound handler that gets
 * the decoded messages.
 */
package onion.mqtt.server;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

public class MqttChannelInitializer extends ChannelInitializer<SocketChannel> {

    private final MqttServerConfig config;
    /**
     * The same instance is added to every channel's pipeline, which Netty only allows for a
     * handler marked sharable.
     */
    private final MqttServerInboundHandler handler;

    public MqttChannelInitializer(MqttServerConfig config, MqttServerInboundHandler handler) {
        this.config = config;
        this.handler = handler;
    }

    /**
     * Order matters: inbound bytes pass through the decoder before reaching the handler, and
     * writes made from the handler travel back toward the head through the encoder.
     */
    @Override
    protected void initChannel(SocketChannel channel) throws Exception {
        final ChannelPipeline pipeline = channel.pipeline();
        //检查连接情况
        pipeline.addLast("idle", new IdleStateHandler(config.getKeepAlive(), config.getKeepAlive(), config.getKeepAlive(), TimeUnit.SECONDS));
        //mqtt解码
        pipeline.addLast("decoder", new MqttDecoder(config.getMaxBytesInMessage()));
        //mqtt编码
        pipeline.addLast("encoder", MqttEncoder.INSTANCE);
        //消息处理器
        pipeline.addLast("channelHandler", handler);
    }
}
