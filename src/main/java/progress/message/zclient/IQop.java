/*
 * Gets and sets a protection value; an unknown value raises EUnknownQop.
 */
package progress.message.zclient;

public interface IQop
{
   short getProtection();
   short setProtection(short value) throws EUnknownQop;
}
