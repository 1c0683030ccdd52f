package com.lanvebex.requirements.expand;

/**
 * Exception processing expand requests.
 */
public class ReqDbExpandException extends ReqExpandException {

  /**
   * Pre-defined error codes of {@link ReqDbExpandException}.
   */
  public enum ErrorCode {
    /**
     * Default error code.
     */
    DEFAULT_ERROR,
    /**
     * Root does not exist.
     */
    ROOT_NOT_FOUND
  };

  /**
   * Create instance.
   *
   * @param code
   *          error code
   * @param message
   *          to use
   */
  public ReqDbExpandException(ErrorCode code, String message) {
    super(message);
    this.code = code;
  }

  /**
   * Create instance.
   *
   * @param code
   *          error code
   * @param message
   *          to use
   * @param cause
   *          inner exception
   */
  public ReqDbExpandException(ErrorCode code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  /**
   * @return type-safe error code
   */
  public ErrorCode getCode() {
    return this.code;
  }

  /**
   * Prints "code + message".
   *
   * @return "code + message"
   */
  @Override
  public String toString() {
    // Prints e.g. "ROOT_NOT_FOUND: x does not exist".
    return String.format("%s: %s", this.code, getMessage());
  }

  private final ErrorCode code;
}
