package progress.message.zclient;

/**
 * LargeSubjectSpace holds a large subject space on the client.
 */

final class LargeSubjectSpace extends SubjectSpace
{
    public LargeSubjectSpace()
    {
        // Passes 500 to SubjectSpace and adds nothing else.
        super(500);
    }
}
