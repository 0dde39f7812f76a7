package progress.message.zclient;

/**
 * The broker's user directory: looks up the password user of a uid (null if unknown).
 */
public interface IUser
{
    /**
     * The result is null for an unknown uid, so callers must check it.
     */
    public ProgressPasswordUser getUser(String uid);
}
