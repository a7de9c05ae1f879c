/**
 * Anchor class: EnDecryptDemo looks up its key store test.jks next to this class on the classpath.
 */
public class TestEnDecrypt
{
}
