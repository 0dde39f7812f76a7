// Stands for IAIK's ChainVerifier, the base of custom verifiers (instantiated by name).
package iaik.security.ssl;

public class ChainVerifier
{
}
