package progress.message.zclient;

/**
 * Declares no methods; implementing it only marks a type.
 */
public interface Certificate
{


} /* End Class: Certificate.java */
