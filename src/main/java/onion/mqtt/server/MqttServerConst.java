package onion.mqtt.server;

/**
 * CLIENT_ID names the channel attribute holding the client id on each connection.
 */
public class MqttServerConst {

    public static final String VERSION = "1.0.0";

    /**
     * channel attr key clientId
     */
    public final static String CLIENT_ID = "clientId";

}
