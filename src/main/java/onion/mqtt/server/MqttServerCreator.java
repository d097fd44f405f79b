/*
 * Collects the server configuration and optional auth and event callbacks through chainable
 * setters, then builds an MqttServer from itself, so the server reads the settings through the
 * getters. build fills in a default configuration when none was set, start builds and starts a
 * server and keeps it, and stop acts only on that kept server.
 */
package onion.mqtt.server;

import onion.mqtt.server.auth.IMqttServerConnectAuth;
import onion.mqtt.server.auth.IMqttServerPublishAuth;
import onion.mqtt.server.auth.IMqttServerSubscribeAuth;
import onion.mqtt.server.event.IMqttConnectStatusEvent;
import onion.mqtt.server.event.IMqttMessageEvent;
import onion.mqtt.server.event.IMqttSubscribeEvent;

/**
 * 服务器构造器
 */
public class MqttServerCreator {
    /**
     * Holds the server from the latest start call; it is null until then, which makes stop do
     * nothing.
     */
    private MqttServer server;
    private MqttServerConfig config;
    /**
     * Callbacks that were never set stay null, because the creator supplies no defaults for them.
     */
    private IMqttServerConnectAuth connectAuth;
    private IMqttServerSubscribeAuth subscribeAuth;
    private IMqttServerPublishAuth publishAuth;
    private IMqttConnectStatusEvent connectStatusListener;
    private IMqttSubscribeEvent subscribeEvent;
    private IMqttMessageEvent messageEvent;

    public MqttServerConfig getConfig() {
        return config;
    }

    /**
     * set the server configuration
     */
    public MqttServerCreator config(MqttServerConfig config) {
        this.config = config;
        return this;
    }

    public IMqttServerConnectAuth getConnectAuth() {
        return connectAuth;
    }

    /**
     * set a custom connecting authentication handler
     */
    public MqttServerCreator connectAuthHandler(IMqttServerConnectAuth connectAuth) {
        this.connectAuth = connectAuth;
        return this;
    }

    public IMqttServerSubscribeAuth getSubscribeAuth() {
        return subscribeAuth;
    }

    /**
     * set a custom subscribe authentication handler
     */
    public MqttServerCreator subscribeAuthHandler(IMqttServerSubscribeAuth subscribeAcl) {
        this.subscribeAuth = subscribeAcl;
        return this;
    }

    public IMqttServerPublishAuth getPublishAuth() {
        return publishAuth;
    }

    /**
     * set a custom publish authentication handler
     */
    public MqttServerCreator publishAuthHandler(IMqttServerPublishAuth publishAuth) {
        this.publishAuth = publishAuth;
        return this;
    }

    public IMqttConnectStatusEvent getConnectStatusListener() {
        return connectStatusListener;
    }

    /**
     * set a custom client status listener
     */
    public MqttServerCreator connectStatusListener(IMqttConnectStatusEvent connectStatusListener) {
        this.connectStatusListener = connectStatusListener;
        return this;
    }

    public IMqttSubscribeEvent getSubscribeEvent() {
        return subscribeEvent;
    }

    /**
     * set a custom subscribe event listener
     */
    public MqttServerCreator subscribeEvent(IMqttSubscribeEvent subscribeEvent) {
        this.subscribeEvent = subscribeEvent;
        return this;
    }

    public IMqttMessageEvent getMessageEvent() {
        return messageEvent;
    }

    /**
     * set a custom receive message event listener
     */
    public MqttServerCreator messageEvent(IMqttMessageEvent messageEvent) {
        this.messageEvent = messageEvent;
        return this;
    }

    /**
     * A null config is replaced with a default one and kept, so getConfig returns non-null after
     * any build. Each call makes a new MqttServer.
     */
    public MqttServer build() {
        if (config == null) {
            config = new MqttServerConfig();
        }
        return new MqttServer(this);
    }

    /**
     * start server
     */
    public void start() {
        // Calling start twice builds a second server and overwrites this field, so stop then
        // reaches only the newer one.
        server = this.build();
        server.start();
    }

    /**
     * stop server
     */
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }
}
