package progress.message.jclient;

import progress.message.zclient.SessionConfig;

/**
 * A broker address "protocol://host:port" (protocols tcp, http, ssl, ssl.iaik), in parts or as a
 * URL. Left out: host localhost, protocol tcp, port SessionConfig.PORT.
 */
class BrokerName
{
    private String host = "localhost";
    private int port = SessionConfig.PORT;
    private String protocol = "tcp";

    BrokerName(String url)
    {
        // A null URL keeps all three defaults.
        if (url == null)
            return;
        int i = url.indexOf("://");
        if (i >= 0)
        {
            protocol = url.substring(0, i);
            url = url.substring(i + 3);
        }
        i = url.lastIndexOf(':');
        if (i >= 0)
        {
            port = Integer.parseInt(url.substring(i + 1));
            url = url.substring(0, i);
        }
        if (url.length() > 0)
            host = url;
    }

    /**
     * A null host or protocol keeps its default, but the port is always taken as given.
     */
    BrokerName(String host, int port, String protocol)
    {
        if (host != null)
            this.host = host;
        this.port = port;
        if (protocol != null)
            this.protocol = protocol;
    }

    String getBrokerHostName() { return host; }
    int getBrokerPort() { return port; }
    String getBrokerProtocol() { return protocol; }
    String getBrokerURL() { return protocol + "://" + host + ":" + port; }
}
