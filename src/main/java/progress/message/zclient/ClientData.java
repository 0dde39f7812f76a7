/*
 * Holds a connecting client's host, id and preference strings as a plain mutable bean whose
 * setters store each given value as is, null included.
 */
package progress.message.zclient;

public class ClientData {
    private String clientPreferences;
    private String clientId;
    private String clientHost;
    private int    clientFlags;

    /**
     * Sets nothing, so each getter returns null until its matching setter has run.
     */
    public ClientData()
    {
    }

    public String getClientHost()
    {
        return clientHost;
    }

    public String getClientID()
    {
        return clientId;
    }

    public String getClientPreferences()
    {
        return clientPreferences;
    }

    public void setClientHost(String host)
    {
        clientHost = host;
    }

    public void setClientID(String id)
    {
        clientId = id;
    }

    public void setClientPreferences(String prefs)
    {
        clientPreferences = prefs;
    }
}
