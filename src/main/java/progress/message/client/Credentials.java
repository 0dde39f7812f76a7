package progress.message.client;

/**
 * The user name and password a connection logs in with.
 */
public class Credentials {

    private String name;
    private String password;

    /**
     * Neither value is checked or copied; null is stored and returned as given.
     */
    public Credentials(String name, String password) {
        this.name = name;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }
}
