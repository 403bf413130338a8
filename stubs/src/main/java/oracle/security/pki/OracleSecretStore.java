/*
 * Stand-in for oracle.security.pki.OracleSecretStore of the maker's secret-store library, which
 * cannot be had: the secrets of a wallet, held by alias in memory. Only the members RdaWallet calls.
 */
package oracle.security.pki;

import java.util.Enumeration;
import java.util.Properties;

public class OracleSecretStore
{
  private final Properties secrets;

  OracleSecretStore(Properties secrets)
  {
    this.secrets = secrets;
  }

  Properties secrets()
  {
    return secrets;
  }

  public boolean containsAlias(String alias)
  {
    return secrets.containsKey(alias);
  }

  public char[] getSecret(String alias) throws OracleSecretStoreException
  {
    String secret = secrets.getProperty(alias);
    if (secret == null) throw new OracleSecretStoreException("No secret for alias " + alias);
    return secret.toCharArray();
  }

  public void setSecret(String alias, char[] secret)
  {
    secrets.setProperty(alias, new String(secret));
  }

  public void deleteSecret(String alias) throws OracleSecretStoreException
  {
    if (secrets.remove(alias) == null) throw new OracleSecretStoreException("No secret for alias " + alias);
  }

  public Enumeration internalAliases()
  {
    return secrets.keys();
  }
}
