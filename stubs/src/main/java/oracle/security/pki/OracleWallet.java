/*
 * Stand-in for oracle.security.pki.OracleWallet of the maker's secret-store library, which cannot
 * be had: a wallet directory whose secrets are kept as a java.util.Properties file cwallet.sso.
 * Only the members RdaWallet calls.
 */
package oracle.security.pki;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class OracleWallet
{
  private static final String FILE = "cwallet.sso";
  private String location;                        // wallet directory, set by saveAs or open
  private OracleSecretStore store;

  /**
   * Starts a new, empty auto-login wallet
   */
  public void createSSO()
  {
    store = new OracleSecretStore(new Properties());
    location = null;
  }

  /**
   * Saves the wallet into the directory, which is created when missing
   * @param dir wallet directory
   * @throws IOException thrown if the file cannot be written
   */
  public void saveAs(String dir) throws IOException
  {
    Files.createDirectories(Paths.get(dir));
    location = dir;
    save();
  }

  /**
   * Reads the wallet of a directory
   * @param dir wallet directory
   * @param password unused: an auto-login wallet needs none
   * @throws IOException thrown if the directory or its file is missing or unreadable
   */
  public void open(String dir, char[] password) throws IOException
  {
    if (!Files.isDirectory(Paths.get(dir))) throw new FileNotFoundException("Wallet directory not found: " + dir);
    Path file = Paths.get(dir, FILE);
    if (!Files.isRegularFile(file)) throw new FileNotFoundException("Wallet file not found: " + file);
    Properties secrets = new Properties();
    try (InputStream in = Files.newInputStream(file))
    {
      secrets.load(in);
    }
    store = new OracleSecretStore(secrets);
    location = dir;
  }

  /**
   * Writes the wallet back to its directory
   * @throws IOException thrown if the wallet has no directory or the file cannot be written
   */
  public void save() throws IOException
  {
    if (location == null || store == null) throw new IOException("Wallet was neither created nor opened");
    try (OutputStream out = Files.newOutputStream(Paths.get(location, FILE)))
    {
      store.secrets().store(out, null);
    }
  }

  public OracleSecretStore getSecretStore()
  {
    return store;
  }

  public void setSecretStore(OracleSecretStore store)
  {
    this.store = store;
  }
}
