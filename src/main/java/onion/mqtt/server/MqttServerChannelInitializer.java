/*
 * Builds each accepted connection's pipeline in order: idle detection, optional TLS, the MQTT
 * decoder and encoder, then the shared broker handler. Inbound bytes are therefore decrypted,
 * decoded into MqttMessage objects and passed to that handler.
 */
package onion.mqtt.server;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class MqttServerChannelInitializer extends ChannelInitializer<SocketChannel> {

    private final MqttServerConfig config;
    private final MqttServerInboundHandler handler;

    public MqttServerChannelInitializer(MqttServerConfig config, MqttServerInboundHandler handler) {
        this.config = config;
        this.handler = handler;
    }

    @Override
    protected void initChannel(SocketChannel channel) throws Exception {
        ChannelPipeline pipeline = channel.pipeline();

        // Reader, writer and all-idle timeouts all equal the keep-alive in seconds, and a value of
        // 0 disables them; the broker handler acts only on reader idle.
        pipeline.addFirst("idle", new IdleStateHandler(config.getKeepAlive(),
                config.getKeepAlive(), config.getKeepAlive(), TimeUnit.SECONDS));

        //ssl认证
        if (config.getSsl().isEnabled()) {
            // The context is rebuilt from the certificate, key and CA files for each new
            // connection, so replaced files take effect on the next connect.
            SslContext sslContext = SslContextBuilder.forServer(new File(config.getSsl().getServerCertFile()), new File(config.getSsl().getKeyFile()))
                    .trustManager(new File(config.getSsl().getCaCertFile()))
                    .build();

            pipeline.addLast("ssl", sslContext.newHandler(channel.alloc()));
        }

        //mqtt协议处理器
        pipeline.addLast("decoder", new MqttDecoder(config.getMaxBytesInMessage()));
        pipeline.addLast("encoder", MqttEncoder.INSTANCE);

        //mqtt服务器处理器
        pipeline.addLast("channelHandler", handler);
    }
}
