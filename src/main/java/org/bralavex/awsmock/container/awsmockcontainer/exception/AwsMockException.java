package org.bralavex.awsmock.container.awsmockcontainer.exception;

/**
 * Failure of an AwsMock container, module or request. Unchecked, as it is thrown inside lambdas and
 * from methods that do not declare it.
 */
public class AwsMockException extends RuntimeException {

  /**
   * @param message error message
   */
  public AwsMockException(String message) {
    super(message);
  }

  /**
   * @param message error message
   * @param statusCode HTTP status code of the failed request, added to the message
   */
  public AwsMockException(String message, int statusCode) {
    super(message + ", statusCode: " + statusCode);
  }

  /**
   * @param message error message
   * @param cause underlying cause
   */
  public AwsMockException(String message, Throwable cause) {
    super(message, cause);
  }
}
