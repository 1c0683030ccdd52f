package com.lanvebex.requirements.expand;

/**
 * Exception processing expand requests.
 */
public class ReqExpandException extends Exception {

  /**
   * Create instance.
   *
   * @param message
   *          to use
   */
  public ReqExpandException(String message) {
    // Base type so callers can catch any expand failure regardless of the backend-specific
    // subclass.
    super(message);
  }

  /**
   * Create instance.
   *
   * @param cause
   *          to chain
   *
   */
  public ReqExpandException(Throwable cause) { super(cause); }

  /**
   * Create instance.
   *
   * @param message
   *          to use
   * @param cause
   *          to chain
   */
  public ReqExpandException(String message, Throwable cause) { super(message, cause); }
}
