package oracle.sysman.da.security;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import oracle.security.pki.OracleSecretStore;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

public class RdaWallet
{
  private String walletPath = "";                 // wallet location for all requests
  private String targetType = "";                 // target type for ADD, GET and DELETE
  private String targetName = "";                 // target name for ADD, GET and DELETE
  private String propertyName = "";               // property name for ADD, GET and DELETE
  private String propertyValue = "";              // property value for ADD and GET request
  private final Hashtable params;                 // input parameters for a request
  private final OracleWallet wallet;              // oracle wallet instance
  private final OracleWallet oldWallet;           // old wallet (for upgrade)
  private byte traceLevel = 0;
  private final Hashtable<String, String> entries = new Hashtable<String, String>();    // wallet entries, for upgrade only
  private static final String osName = System.getProperty("os.name", "DEFAULT");

  /**
   *  Constructor
   * @param params params hashtable to use
   */
  public RdaWallet(Hashtable params)
  {
    super();
    this.params = params;
    this.wallet = new OracleWallet();
    this.oldWallet = new OracleWallet();
  }

  /**
   * Manage a request
   * @param cmd command to execute
   * @return status of execution
   * @throws WalletException thrown if anything goes wrong
   */
  public String manageRequest(final String cmd) throws WalletException
  {
    // set wallet location
    if (!params.containsKey("dir")) return(encode("ERROR: Wallet directory is null"));
    // All parameter values arrive octal-encoded and are decoded here; a malformed value throws
    // WalletException rather than returning an error status.
    walletPath = decode((String)params.get("dir"));
    // Path logging uses level -13, so it shows only when traceLevel contains all of that mask's
    // bits.
    log((byte) -13, "Wallet location: " + walletPath + ".");

    // set trace level
    if (params.containsKey("trc"))
      try
      {
        // byteValue keeps only the low 8 bits, so a trace level of 300 becomes 44 and -1 turns
        // every level on.
        traceLevel = Integer.valueOf(decode((String)params.get("trc"))).byteValue();
      }
      catch (NumberFormatException nfe) { /* trace level must be a number, otherwise it is left unchanged */ }

    // process request
    if ("/INIT".equals(cmd))
    {
      // create wallet
      try
      {
        createWallet();
      }
      catch (IOException ioe)
      {
        return encode("ERROR: INIT failed - " + ioe);
      }
    }
    else if ("/ADD".equals(cmd))
    {
      // get and check parameters
      if (!params.containsKey("tty") || !params.containsKey("tnm") ||
          !params.containsKey("pnm") || !params.containsKey("pvl"))
        return(encode("ERROR: ADD - one or more parameters are missing"));
      targetType = decode((String)params.get("tty"));
      targetName = decode((String)params.get("tnm"));
      propertyName = decode((String)params.get("pnm"));
      propertyValue = decode((String)params.get("pvl"));
      if (isEmpty(targetType) || isEmpty(propertyName) || isEmpty(propertyValue))
        return(encode("ERROR: ADD - one or more parameters have no value"));

      // open wallet and perform the add operation
      try
      {
        openWallet();
        addEntry();
      }
      catch (OracleSecretStoreException ex)
      {
        return encode("ERROR: ADD failed - " + ex);
      }
      catch (IOException ioe)
      {
        return encode("ERROR: ADD failed - " + ioe);
      }
    }
    else if ("/DELETE".equals(cmd))
    {
      // get and check parameters
      if (!params.containsKey("tty") || !params.containsKey("tnm") || !params.containsKey("pnm"))
        return(encode("ERROR: DELETE - one or more parameters are missing"));
      targetType = decode((String)params.get("tty"));
      targetName = decode((String)params.get("tnm"));
      propertyName = decode((String)params.get("pnm"));
      if (isEmpty(targetType) || isEmpty(propertyName))
        return(encode("ERROR: DELETE - one or more parameters have no value"));

      //open wallet and perform the delete operation
      try
      {
        openWallet();
        deleteEntry();
      }
      catch (OracleSecretStoreException ex)
      {
        return encode("ERROR: DELETE failed - " + ex);
      }
      catch (IOException ioe)
      {
        return encode("ERROR: DELETE failed - " + ioe);
      }
    }
    else if ("/GET".equals(cmd))
    {
      // get and check parameters
      if (!params.containsKey("tty") || !params.containsKey("tnm") || !params.containsKey("pnm"))
        return(encode("ERROR: GET - one or more parameters are missing"));
      targetType = decode((String)params.get("tty"));
      targetName = decode((String)params.get("tnm"));
      propertyName = decode((String)params.get("pnm"));
      if (isEmpty(targetType) || isEmpty(propertyName))
        return(encode("ERROR: GET - one or more parameters have no value"));

      // open wallet and perform the load operation
      try
      {
        openWallet();
        loadEntry();
      }
      catch (OracleSecretStoreException ex)
      {
        return encode("ERROR: GET failed - " + ex);
      }
      catch (IOException ioe)
      {
        return encode("ERROR: GET failed - " + ioe);
      }

      // any property?
      if (isEmpty(propertyValue)) return(encode("ERROR: GET - property not found"));

      return encode("SUCCESS: " + propertyValue);
    }
    else if ("/UPGRADE".equals(cmd))
    {
      log((byte) 1, "Upgrading wallet...");
      try
      {
        upgradeWallet();
      }
      catch (OracleSecretStoreException ex)
      {
        return encode("ERROR: UPGRADE failed - " + ex);
      }
      catch (IOException ioe)
      {
        return encode("ERROR: UPGRADE failed - " + ioe);
      }
    }
    else
    {
      return(encode("ERROR: Unknown command"));
    }

    // INIT, ADD, DELETE and UPGRADE report plain SUCCESS; only GET returns a value.
    return(encode("SUCCESS"));
  }

  /**
   * Checks if a string is empty or not
   * @param str string to check
   * @return true or false
   */
  private static boolean isEmpty(String str)
  {
    return(str == null || str.length() == 0);
  }

  /**
   * Creates the wallet file
   * @throws java.io.IOException thrown if anything goes wrong
   */
  private void createWallet() throws IOException
  {
    wallet.createSSO();
    wallet.saveAs(walletPath);
    
    // restricted access (on *nix OS) 
    if(!osName.startsWith("Windows") && !osName.startsWith("VMS"))
    {
      // Only the auto-login file cwallet.sso is restricted; it is set to owner read/write after it
      // has been saved.
      Path file = Paths.get(walletPath, "cwallet.sso");
      Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
      perms.add(PosixFilePermission.OWNER_READ);
      perms.add(PosixFilePermission.OWNER_WRITE);
      Files.setPosixFilePermissions(file, perms);
    }
       
    log((byte) 1, "Wallet created.");
  }

  /**
   * Delete an entry in the wallet
   * @throws oracle.security.pki.OracleSecretStoreException thrown if anything goes wrong
   * @throws java.io.IOException thrown if anything goes wrong
   * @throws WalletException thrown if anything goes wrong
   */
  private void deleteEntry() throws OracleSecretStoreException, IOException, WalletException
  {
    // Entries are keyed as type##name##property; an empty target name is allowed and still yields
    // a distinct alias.
    final String alias = targetType + "##" + targetName + "##" + propertyName;
    final OracleSecretStore oss = wallet.getSecretStore();
    // Deleting an alias that is absent is not an error; the wallet is left unsaved and the request
    // still reports SUCCESS.
    if (oss.containsAlias(alias))
    {
      oss.deleteSecret(alias);
      wallet.setSecretStore(oss);
      wallet.save();
      log((byte) 1, encode(alias) + " deleted.");
    }
    else
      log((byte) 1, encode(alias) + " skipped.");
  }

  /**
   * Loads property from wallet
   * @throws oracle.security.pki.OracleSecretStoreException thrown if anything goes wrong
   * @throws java.io.IOException thrown if anything goes wrong
   */
  private void loadEntry() throws OracleSecretStoreException, IOException
  {
    final String alias = targetType + "##" + targetName + "##" + propertyName;
    final OracleSecretStore oss = wallet.getSecretStore();
    if (oss.containsAlias(alias))
    {
      // An absent alias leaves propertyValue empty, which manageRequest reports as not found.
      propertyValue = new String(oss.getSecret(alias));
    }
    else
    {
      propertyValue = "";
    }
  }

  /**
   * Open current wallet
   * @throws java.io.IOException thrown if anything goes wrong
   */
  private void openWallet() throws IOException
  {
    // open current wallet
    wallet.open(walletPath, null);
  }

  /**
   * Copy existing entries from old wallet and store them in memory
   * @throws oracle.security.pki.OracleSecretStoreException thrown if anything goes wrong
   * @throws java.io.IOException thrown if anything goes wrong
   */
  private void copyOldWallet() throws OracleSecretStoreException, IOException
  {
    // open old wallet
    oldWallet.open(walletPath, null);
    log((byte) 1, "Old wallet opened.");

    // loop through old wallet, store existing entries
    final OracleSecretStore oss = oldWallet.getSecretStore();
    int entryCount = 0;
    for (Enumeration aliasEnum = oss.internalAliases(); aliasEnum.hasMoreElements(); )
    {
      // internalAliases yields every alias in the old store, and each value is copied as a String
      // into entries.
      final String key = (String)aliasEnum.nextElement();
      String value = new String(oss.getSecret(key));
      entries.put(key, value);
      entryCount++;
    }
    log((byte) 1, "Entries read:" + entryCount + ".");
  }

  /**
   * Add an entry to the wallet
   * @throws oracle.security.pki.OracleSecretStoreException thrown if anything goes wrong
   * @throws java.io.IOException thrown if anything goes wrong
   * @throws WalletException thrown if anything goes wrong
  */
  private void addEntry() throws OracleSecretStoreException, IOException, WalletException
  {
    // set property
    final String alias = targetType + "##" + targetName + "##" + propertyName;
    final OracleSecretStore oss = wallet.getSecretStore();
    // setSecret replaces any existing value for the alias, so ADD also updates.
    oss.setSecret(alias, propertyValue.toCharArray());
    wallet.setSecretStore(oss);
    wallet.save();
    log((byte) 1, encode(alias) + " added/updated.");
  }

  /**
   * Upgrade wallet to a new one (same location)
   * @throws oracle.security.pki.OracleSecretStoreException thrown if anything goes wrong
   * @throws java.io.IOException thrown if anything goes wrong
   */
  private void upgradeWallet() throws OracleSecretStoreException, IOException
  {
    // get properties from existing wallet
    // Entries must be read into memory before createWallet runs, because the new wallet is saved
    // to the same path and replaces the old one.
    copyOldWallet();

    // create new wallet
    createWallet();
    log((byte) 1, "New wallet created.");

    // set new entries
    final OracleSecretStore oss = wallet.getSecretStore();
    for (Enumeration aliasEnum = entries.keys(); aliasEnum.hasMoreElements(); )
    {
      final String key = (String)aliasEnum.nextElement();
      char[] value = entries.get(key).toCharArray();
      oss.setSecret(key, value);
    }
    wallet.setSecretStore(oss);
    wallet.save();
  }

  /**
   * Encode a string into an octal representation
   * @param input string to encode
   * @return encoded string
   * @throws WalletException thrown if anything goes wrong
   */
  static String encode(final String input) throws WalletException
  {
    // encode wallet path and entries
    StringBuilder temp = new StringBuilder(input);
    StringBuilder result = new StringBuilder(input.length() * 4);
    while(temp.length() > 0)
    {
      // Each character becomes its ISO-8859-1 byte read as an unsigned number and printed as four
      // octal digits, e.g. 'A' (65) becomes "0101" and the character 233 becomes "0351".
      String octal = String.format("%04o", new BigInteger(1, temp.substring(0,1).getBytes(StandardCharsets.ISO_8859_1)));
      if (result.capacity() < octal.length())
        throw new WalletException("Not enough capacity to encode string <" + input + ">.");
      temp.delete(0,1);
      result.append(octal);
    }
    return result.toString();
  }

  /**
   * Decode a string from octal representation to normal
   * @param input string to decode
   * @return decoded string
   * @throws WalletException thrown if anything goes wrong
   */
  static String decode(final String input) throws WalletException
  {
    // every character is encoded as a 4 digit octal number
    if (input.length() % 4 > 0) throw new WalletException("Input <" + input + "> has incorrect length: " + input.length());

    StringBuilder temp = new StringBuilder(input);
    StringBuilder result = new StringBuilder(input.length() / 4);
    while(temp.length() > 0)
    {
      // The leading zero makes Integer.decode read each four-digit group as octal, so "0101" is
      // 65, i.e. 'A'; byteValue keeps only the low 8 bits of the number, read unsigned.
      final char c = (char)(Integer.decode(temp.substring(0,4)).byteValue() & 0xff);
      if (c < '\0' || c > '\u00ff')
        throw new WalletException("Cannot decode <" + temp.substring(0,4) + "> as a character.");
      if (result.capacity() < 1)
        throw new WalletException("Not enough capacity to decode string <" + input + ">.");
      result.append(c);
      temp.delete(0,4);
    }
    return result.toString();
  }

  /**
   * Log a message
   * @param level level of the message
   * @param msg message to print
   */
  private void log(final byte level, final String msg)
  {
    // check if the requested logging level is active
    if ((traceLevel & level) == level)
      System.out.println("DA/RdaWallet[" + level + "]: " + msg);
  }

  /**
   * Main
   * @param args arguments to main (not used)
   * @throws oracle.sysman.da.security.WalletException thrown if anything goes wrong
   */
  public static void main(final String[] args) throws WalletException
  {
    try
    {
      final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      String line;
      final Hashtable htparam = new Hashtable();
      while ((line = in.readLine()) != null)
      {
        // write param=value into hashtable
        int firstAt = line.indexOf("='");
        // lastIndexOf lets the value itself contain quotes; only the final quote ends it, e.g.
        // pnm='a'b' gives a'b.
        int lastAt = line.lastIndexOf("'");
        // firstAt must be above zero, so a line starting with =' has no name and is ignored.
        if (firstAt > 0 && lastAt > 0 && lastAt > firstAt + 1)
        {
          // Parameters accumulate in one table for the whole input stream, so values set before
          // one request still apply to later requests unless overwritten.
          htparam.put(line.substring(0, firstAt), line.substring(firstAt + 2, lastAt));

        }
        else if (line.startsWith("/"))  // process the request
        {
          final String status = new RdaWallet(htparam).manageRequest(line);
          // Every status line is printed octal-encoded, so readers of this output must decode it.
          System.out.println(status);
        }
      }
    }
    catch (IOException ioe)
    {
      throw new WalletException(ioe);
    }
  }
}
