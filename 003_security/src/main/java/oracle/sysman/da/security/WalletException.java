package oracle.sysman.da.security;

/**
 * WalletException
 */
class WalletException extends Exception
{
  /**
   * Constructor to throw exceptions
   * @param msg exception message
   */
  public WalletException(String msg)
  {
    super(msg);
    // Construction itself prints the message to standard output, so an exception that is later
    // caught still leaves an ERROR line.
    System.out.println("ERROR: Failed to process request. Cause: " + msg);
  }

  /**
   * Constructor for nesting exceptions
   * @param exc exception to write to the stream and then nest
   */
  public WalletException(Throwable exc)
  {
    super(exc);
    // The nested cause is printed with its toString when the exception is created.
    System.out.println("ERROR: Failed to process request: " + exc);
  }
}
