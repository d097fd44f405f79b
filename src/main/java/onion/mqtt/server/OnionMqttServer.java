/*
 * Entry point that returns a new, unconfigured MqttServerCreator on each call.
 */
package onion.mqtt.server;

public final class OnionMqttServer {

    /**
     * create a MqttServerCreator
     */
    public static MqttServerCreator create() {
        return new MqttServerCreator();
    }
}
