package progress.message.zclient;

/**
 * The subject of a message; implemented by Message.
 */
public interface IMessage
{
    public String getSubject();
    public boolean isSubjectSet();
    /**
     * This returns an IMessage, so further calls can be made on the result.
     */
    public IMessage setSubject(String subject);
}
