/*
 * Tests RdaWallet through main, which reads name='value' lines and slash commands from standard
 * input and prints one status line per command. It also calls manageRequest directly with a
 * parameter table. Values go in encoded with RdaWallet.encode and status lines come back encoded,
 * so the helpers decode them. The cases cover parameter checks, add, get, delete and upgrade, a
 * character above 127, a malformed line and the wallet file's permissions.
 */
package oracle.sysman.da.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RdaWalletTest
{
  @TempDir
  Path dir;

  /** Runs main on the given input lines and returns its decoded status lines. */
  private static String[] run(String... lines) throws Exception
  {
    // System.in and System.out are global, so they are saved and restored in finally even if main
    // throws; tests using run cannot run in parallel.
    InputStream in = System.in;
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setIn(new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)));
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try
    {
      RdaWallet.main(new String[0]);
    }
    finally
    {
      System.setIn(in);
      System.setOut(out);
    }
    String[] status = buf.toString("UTF-8").split("\\R");
    for (int i = 0; i < status.length; i++)
      status[i] = RdaWallet.decode(status[i]);
    return status;
  }

  private static String p(String name, String value) throws WalletException
  {
    return name + "='" + RdaWallet.encode(value) + "'";
  }

  private Hashtable params(String... nameValues) throws WalletException
  {
    Hashtable params = new Hashtable();
    params.put("dir", RdaWallet.encode(dir.toString()));
    for (int i = 0; i < nameValues.length; i += 2)
      params.put(nameValues[i], RdaWallet.encode(nameValues[i + 1]));
    return params;
  }

  private String request(String cmd, Hashtable params) throws WalletException
  {
    return RdaWallet.decode(new RdaWallet(params).manageRequest(cmd));
  }

  @Test
  void initAddGetDeleteThroughMain() throws Exception
  {
    // The first /GET lacks tty, tnm and pnm. The second has them but comes before /INIT has
    // created the wallet, so it fails with a java.io exception. Parameters carry over between
    // commands: after /INIT and /ADD, /GET gives scott, /DELETE succeeds and the last /GET finds
    // nothing.
    String[] status = run(p("dir", dir.toString()), "/GET", p("tty", "host"), p("tnm", "db1"),
        p("pnm", "user"), "/GET", "/INIT", p("pvl", "scott"), "/ADD", "/GET", "/DELETE", "/GET");
    assertEquals("ERROR: GET - one or more parameters are missing", status[0]);
    assertTrue(status[1].startsWith("ERROR: GET failed - java.io."), status[1]);
    assertArrayEquals(new String[] {"SUCCESS", "SUCCESS", "SUCCESS: scott", "SUCCESS",
        "ERROR: GET - property not found"}, java.util.Arrays.copyOfRange(status, 2, status.length));
  }

  @Test
  void valueWithACharacterAbove127IsStoredAndReadBack() throws Exception
  {
    assertArrayEquals(new String[] {"SUCCESS", "SUCCESS", "SUCCESS: caf\u00e9"}, run(p("dir", dir.toString()), "/INIT",
        p("tty", "host"), p("tnm", "db1"), p("pnm", "motto"), "pvl='0143014101460351'", "/ADD", "/GET"));
  }

  @Test
  void lineWithOnlyAnOpeningQuoteIsIgnored() throws Exception
  {
    // A line holding only pnm=' is skipped rather than failing the run, and /INIT still succeeds.
    assertArrayEquals(new String[] {"SUCCESS"}, run(p("dir", dir.toString()), "pnm='", "/INIT"));
  }

  @Test
  void missingAndEmptyParameters() throws Exception
  {
    // A parameter absent from the table counts as missing, one present with an empty value as
    // having no value, and /LIST is not a command.
    assertEquals("ERROR: Wallet directory is null", request("/INIT", new Hashtable()));
    assertEquals("ERROR: ADD - one or more parameters are missing",
        request("/ADD", params("tty", "host", "tnm", "db1", "pnm", "user")));
    assertEquals("ERROR: ADD - one or more parameters have no value",
        request("/ADD", params("tty", "host", "tnm", "db1", "pnm", "", "pvl", "scott")));
    assertEquals("ERROR: DELETE - one or more parameters have no value",
        request("/DELETE", params("tty", "", "tnm", "db1", "pnm", "user")));
    assertEquals("ERROR: Unknown command", request("/LIST", params()));
  }

  @Test
  void upgradeKeepsEntries() throws Exception
  {
    assertEquals("SUCCESS", request("/INIT", params()));
    // The wallet file cwallet.sso is readable and writable by its owner alone; this check needs a
    // POSIX file system.
    assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(dir.resolve("cwallet.sso")));
    // Unlike pnm, tnm may be empty for /ADD and /GET, and that entry stays apart from the db1 one
    // through /UPGRADE.
    assertEquals("SUCCESS", request("/ADD", params("tty", "host", "tnm", "", "pnm", "user", "pvl", "scott")));
    assertEquals("SUCCESS", request("/ADD", params("tty", "host", "tnm", "db1", "pnm", "user", "pvl", "tiger")));
    assertEquals("SUCCESS", request("/UPGRADE", params()));
    assertEquals("SUCCESS: scott", request("/GET", params("tty", "host", "tnm", "", "pnm", "user")));
    assertEquals("SUCCESS: tiger", request("/GET", params("tty", "host", "tnm", "db1", "pnm", "user")));
  }

  @Test
  void decodeRejectsWrongLength()
  {
    // A five-character input is rejected by decode with WalletException.
    assertThrows(WalletException.class, () -> RdaWallet.decode("01010"));
  }
}
