package progress.message.zclient;

import progress.message.client.EGeneralException;

/**
 * A protection value that names no quality of protection.
 */
public class EUnknownQop extends EGeneralException
{
}
