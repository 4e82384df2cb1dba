package org.bralavex.awsmock.container.awsmockcontainer.util;

/**
 * AWS naming helpers.
 */
public final class AwsUtils {

  private AwsUtils() {
  }

  /**
   * Builds the ARN of an SQS queue.
   *
   * @param region AWS region
   * @param accountId AWS account ID
   * @param queueName queue name
   * @return queue ARN, e.g. 'arn:aws:sqs:eu-central-1:000000000000:orders'
   */
  public static String convertSqsNameToArn(String region, String accountId, String queueName) {
    return "arn:aws:sqs:" + region + ":" + accountId + ":" + queueName;
  }
}
