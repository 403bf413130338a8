/*
 * Stand-in for oracle.security.pki.OracleSecretStoreException of the maker's secret-store
 * library, which cannot be had. Only what RdaWallet uses.
 */
package oracle.security.pki;

public class OracleSecretStoreException extends Exception
{
  public OracleSecretStoreException(String msg)
  {
    super(msg);
  }
}
