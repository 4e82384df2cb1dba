/*
 * Wraps a Lambda client pointed at a configurable endpoint to list functions, replace a function's
 * ZIP code, invoke a function synchronously or as an event, and delete one or all functions. Each
 * method sends one request (deleteAllLambdaFunctions sends one list request plus one delete per
 * function) and checks the HTTP status of the response. Non-success statuses are logged and turned
 * into an empty list, null, -1 or a plain return rather than an exception. Only an unreadable code
 * file raises AwsMockException.
 */
package org.bralavex.awsmock.container.awsmockcontainer.services;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bralavex.awsmock.container.awsmockcontainer.exception.AwsMockException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.lambda.LambdaClient;
import software.amazon.awssdk.services.lambda.model.DeleteFunctionRequest;
import software.amazon.awssdk.services.lambda.model.DeleteFunctionResponse;
import software.amazon.awssdk.services.lambda.model.FunctionConfiguration;
import software.amazon.awssdk.services.lambda.model.InvocationType;
import software.amazon.awssdk.services.lambda.model.InvokeRequest;
import software.amazon.awssdk.services.lambda.model.InvokeResponse;
import software.amazon.awssdk.services.lambda.model.ListFunctionsRequest;
import software.amazon.awssdk.services.lambda.model.ListFunctionsResponse;
import software.amazon.awssdk.services.lambda.model.UpdateFunctionCodeRequest;
import software.amazon.awssdk.services.lambda.model.UpdateFunctionCodeResponse;

/**
 * Mocking of the Lambda service.
 */
public class LambdaModule {

  private static final Logger logger = LoggerFactory.getLogger(LambdaModule.class);

  /**
   * Built once in the constructor and shared by every method.
   */
  private final LambdaClient lambdaClient;

  /**
   * Requests are signed with fixed static credentials; the url must be a valid URI, or URI.create
   * throws.
   */
  public LambdaModule(String url, Region region) {
    lambdaClient = LambdaClient.builder()
        .region(region)
        .endpointOverride(URI.create(url))
        .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("none", "none")))
        .build();
  }

  /**
   * Lists all available Lambda functions
   *
   * @return list of Lambda functions
   */
  public List<FunctionConfiguration> listFunctions() {
    // A single request with no marker, so only the first page that the service returns is seen.
    ListFunctionsResponse response = lambdaClient.listFunctions(ListFunctionsRequest.builder().build());
    if (response.sdkHttpResponse().isSuccessful()) {
      logger.debug("Lambda list functions, size: {}", response.functions().size());
      return response.functions();
    }
    logger.error(
        "Lambda list functions failed, statusCode: {} reason: {}",
        response.sdkHttpResponse().statusCode(),
        response.sdkHttpResponse().statusText());
    // On a non-success status callers get an empty immutable list, which looks the same as having
    // no functions.
    return Collections.emptyList();
  }

  /**
   * Updates the code of an AWS Lambda function
   * @param functionName name of the Lambda function
   * @param file new function code in ZIP format
   */
  public void updateFunctionCode(String functionName, File file) {
    try {
      // The whole file is read into memory before the request. A missing or unreadable file ends
      // in the IOException branch below.
      byte[] bytes = FileUtils.readFileToByteArray(file);

      UpdateFunctionCodeResponse response = lambdaClient.updateFunctionCode(UpdateFunctionCodeRequest.builder()
          .functionName(functionName)
          .zipFile(SdkBytes.fromByteArray(bytes))
          .build());
      if (response.sdkHttpResponse().isSuccessful()) {
        logger.debug("Lambda function code uploaded, size: {}", bytes.length);
        return;
      }
      // A rejected upload is only logged and the method returns normally, so callers cannot tell
      // it apart from success.
      logger.error(
          "Lambda function code upload failed, statusCode: {} reason: {}",
          response.sdkHttpResponse().statusCode(),
          response.sdkHttpResponse().statusText());
    } catch (IOException e) {
      // AwsMockException is thrown here without a throws clause, so it is unchecked. SDK
      // exceptions from the request are not caught and propagate unchanged.
      throw new AwsMockException("Could not load lambda function code", e);
    }
  }

  /**
   * Invokes a Lambda function.
   *
   * @param functionName name of the Lambda function
   * @param payload request payload of invocation
   * @return response string
   */
  public String invokeFunctionSynchronously(String functionName, String payload) {
    // Stays null unless the call succeeds, so null is the result both for a non-success status and
    // for any exception.
    String response = null;
    try {
      // REQUEST_RESPONSE makes the call wait for the function to finish and return its output
      // payload.
      InvokeResponse invokeResponse = lambdaClient.invoke(InvokeRequest.builder()
          .functionName(functionName)
          .invocationType(InvocationType.REQUEST_RESPONSE)
          .payload(SdkBytes.fromString(payload, Charset.defaultCharset()))
          .build());

      if (invokeResponse.sdkHttpResponse().isSuccessful()) {
        logger.debug("Lambda function invoked, name: {}, statusCode: {}", functionName, invokeResponse.statusCode());
        // The returned payload is decoded as UTF-8, whatever charset was used to encode the
        // request payload.
        response = invokeResponse.payload().asUtf8String();
      } else {
        logger.error("Invoke lambda function failed, statusCode: {}, reason: {}, error: {}",
            invokeResponse.sdkHttpResponse().statusCode(),
            invokeResponse.sdkHttpResponse().statusText(),
            invokeResponse.functionError());
      }
    } catch (Exception ex) {
      // Any exception, including SDK service and client errors, is logged here and swallowed.
      logger.error("Invoke lambda function failed", ex);
    }
    return response;
  }

  /**
   * Invokes a Lambda function asynchronously.
   *
   * @param functionName name of the Lambda function
   * @param payload request payload of invocation
   * @return invocation status code or -1 on failure
   */
  public int invokeFunctionAsynchronously(String functionName, String payload) {
    // EVENT invocation queues the call and returns without the function's output, so only a status
    // code is reported. SDK exceptions are not caught here.
    InvokeResponse invokeResponse = lambdaClient.invoke(InvokeRequest.builder()
        .functionName(functionName)
        .invocationType(InvocationType.EVENT)
        .payload(SdkBytes.fromString(payload, Charset.defaultCharset()))
        .build());

    if (invokeResponse.sdkHttpResponse().isSuccessful()) {
      logger.debug("Lambda function invoked asynchronously, name: {}, statusCode: {}", functionName, invokeResponse.statusCode());
      // Returns the status code field of the invoke response, not the HTTP status used for the
      // success check above.
      return invokeResponse.statusCode();
    }
    logger.error("Invoke lambda function asynchronously failed, statusCode: {}, reason: {}, error: {}",
        invokeResponse.sdkHttpResponse().statusCode(),
        invokeResponse.sdkHttpResponse().statusText(),
        invokeResponse.functionError());
    // -1 cannot be a valid HTTP status, so callers can test for it to detect a non-success
    // response.
    return -1;
  }

  /**
   * Deletes a lambda function
   *
   * @param functionName lambda function name
   */
  public void deleteLambdaFunction(String functionName) {
    // functionName is passed on as given; deleteAllLambdaFunctions passes a function ARN here.
    DeleteFunctionResponse response = lambdaClient.deleteFunction(DeleteFunctionRequest.builder().functionName(functionName).build());
    if(response.sdkHttpResponse().isSuccessful()) {
      logger.debug("Lambda function deleted, name: {}", functionName);
      return;
    }
    // A failed delete is only logged and the method returns normally.
    logger.error(
        "Lambda function delete failed, statusCode: {} reason: {}",
        response.sdkHttpResponse().statusCode(),
        response.sdkHttpResponse().statusText());
  }

  /**
   * Deletes all available lambda functions
   */
  public void deleteAllLambdaFunctions() {
    // Lists functions directly rather than through listFunctions and walks the functions in that
    // single response, deleting each one by its ARN. A failed delete is logged inside
    // deleteLambdaFunction, and the loop goes on with the next function.
    ListFunctionsResponse response = lambdaClient.listFunctions(ListFunctionsRequest.builder().build());
    response.functions().forEach(lambdaFunction ->
        deleteLambdaFunction(lambdaFunction.functionArn())
    );
  }
}
