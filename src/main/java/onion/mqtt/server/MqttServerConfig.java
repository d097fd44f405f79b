package onion.mqtt.server;

/**
 * 服务器配置. A plain new MqttServerConfig() listens on port 1883 of every local address, without
 * TLS.
 */
public class MqttServerConfig {

    // blank binds all local addresses
    private String host;

    private int port = 1883;

    private int bossThread = 1;

    // 0 lets Netty choose (twice the cores)
    private int workThread = 0;

    // seconds of idle time before a client's CONNECT sets its own keep-alive; 0 disables
    private int keepAlive = 60;

    private int maxBytesInMessage = 1024 * 1024;

    private String nodeId;

    private Ssl ssl = new Ssl();

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getBossThread() {
        return bossThread;
    }

    public void setBossThread(int bossThread) {
        this.bossThread = bossThread;
    }

    public int getWorkThread() {
        return workThread;
    }

    public void setWorkThread(int workThread) {
        this.workThread = workThread;
    }

    public int getKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(int keepAlive) {
        this.keepAlive = keepAlive;
    }

    public int getMaxBytesInMessage() {
        return maxBytesInMessage;
    }

    public void setMaxBytesInMessage(int maxBytesInMessage) {
        this.maxBytesInMessage = maxBytesInMessage;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public Ssl getSsl() {
        return ssl;
    }

    public void setSsl(Ssl ssl) {
        this.ssl = ssl;
    }

    /**
     * TLS settings: PEM files for the server certificate, its PKCS#8 key and the trusted CA.
     */
    public static class Ssl {

        private boolean enabled;

        private String serverCertFile;

        private String keyFile;

        private String caCertFile;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getServerCertFile() {
            return serverCertFile;
        }

        public void setServerCertFile(String serverCertFile) {
            this.serverCertFile = serverCertFile;
        }

        public String getKeyFile() {
            return keyFile;
        }

        public void setKeyFile(String keyFile) {
            this.keyFile = keyFile;
        }

        public String getCaCertFile() {
            return caCertFile;
        }

        public void setCaCertFile(String caCertFile) {
            this.caCertFile = caCertFile;
        }
    }
}
