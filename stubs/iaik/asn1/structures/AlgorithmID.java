// Stands for IAIK's AlgorithmID: only names; the stand-ins pick the JDK algorithm themselves
// (PBEWithSHA1AndDESede for keys, SHA-256 with the key's algorithm for requests, see standin.Jdk).
package iaik.asn1.structures;

public class AlgorithmID
{
    public static final AlgorithmID pbeWithSHAAnd3_KeyTripleDES_CBC = new AlgorithmID();
    public static final AlgorithmID dsaWithSHA1 = new AlgorithmID();
    public static final AlgorithmID md5WithRSAEncryption = new AlgorithmID();
}
