/*
 * Wraps an SSM client that points at a caller-given endpoint and signs with fixed placeholder
 * credentials, so each method sends one request and turns the HTTP outcome into a return value or
 * an AwsMockException. On a 2xx response a method returns one field of the response: a version, a
 * value or a metadata list. Otherwise it throws with the response's status text, if there is one,
 * or else with a fixed message, and passes the status code along in both cases. The only shared
 * state is the client built in the constructor. deleteAllParameters builds on
 * describeParametersPaginator and deleteParameter to empty the store.
 */
package org.bralavex.awsmock.container.awsmockcontainer.services;

import java.net.URI;
import java.util.List;

import org.bralavex.awsmock.container.awsmockcontainer.exception.AwsMockException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ssm.SsmClient;
import software.amazon.awssdk.services.ssm.model.DeleteParameterRequest;
import software.amazon.awssdk.services.ssm.model.DeleteParameterResponse;
import software.amazon.awssdk.services.ssm.model.DescribeParametersRequest;
import software.amazon.awssdk.services.ssm.model.DescribeParametersResponse;
import software.amazon.awssdk.services.ssm.model.GetParameterRequest;
import software.amazon.awssdk.services.ssm.model.GetParameterResponse;
import software.amazon.awssdk.services.ssm.model.ParameterMetadata;
import software.amazon.awssdk.services.ssm.model.PutParameterRequest;
import software.amazon.awssdk.services.ssm.model.PutParameterResponse;

/**
 * Helper module for SSM. The module wraps the AWS SDK SSM client.
 *
 */
public class SsmModule {

    private static final Logger log = LoggerFactory.getLogger(SsmModule.class);

    /**
     * Built once in the constructor and reused by every request, so all calls go to the same
     * endpoint and region.
     */
    private final SsmClient ssmInternalClient;

    /**
     * URI.create throws IllegalArgumentException for a malformed url, so a bad endpoint fails here
     * rather than on the first request.
     */
    public SsmModule(String url, Region region) {
        this.ssmInternalClient = SsmClient.builder()
                .endpointOverride(URI.create(url))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("none", "none")))
                .region(region)
                .build();
    }

    /**
     * Puts a parameter to the parameter store
     *
     * @param name  parameter name
     * @param value parameter value
     * @return parameter version
     */
    public long putParameter(String name, String value) throws AwsMockException {
        // Only the name and the value are set, so every other request option is left to the
        // service.
        PutParameterResponse response = this.ssmInternalClient.putParameter(PutParameterRequest.builder()
                .name(name)
                .value(value)
                .build());
        // isSuccessful is true for any 2xx status code; the version from the response is returned
        // as is.
        if (response.sdkHttpResponse().isSuccessful()) {
            log.debug("SSM parameter created, version: {}, tier: {}", response.version(), response.tier());
            return response.version();
        }
        // statusText is an Optional, so the reason phrase becomes the exception message only when
        // the response carries one.
        if (response.sdkHttpResponse().statusText().isPresent()) {
            throw new AwsMockException(response.sdkHttpResponse().statusText().get(), response.sdkHttpResponse().statusCode());
        }
        throw new AwsMockException("SSM put parameter request failed", response.sdkHttpResponse().statusCode());
    }

    /**
     * Returns the parameter value.
     *
     * @param name parameter name
     * @return value of the parameter
     */
    public String getParameter(String name) throws AwsMockException {
        // Only the parameter's value is returned; the arn is read just for the debug log.
        GetParameterResponse response = this.ssmInternalClient.getParameter(GetParameterRequest.builder().name(name).build());
        if (response.sdkHttpResponse().isSuccessful()) {
            log.debug("SSM get parameter, arn: {}", response.parameter().arn());
            return response.parameter().value();
        }
        if (response.sdkHttpResponse().statusText().isPresent()) {
            throw new AwsMockException(response.sdkHttpResponse().statusText().get(), response.sdkHttpResponse().statusCode());
        }
        throw new AwsMockException("SSM get parameter request failed", response.sdkHttpResponse().statusCode());
    }

    /**
     * List SSM parameters
     *
     * @param maxResults maximal number of results
     * @return list of parameters
     */
    public List<ParameterMetadata> describeParameters(int maxResults) throws AwsMockException {
        // A single request with no next token is sent, so at most one page of up to maxResults
        // entries is returned, even when more parameters exist.
        DescribeParametersResponse describeParametersResponse = this.ssmInternalClient.describeParameters(DescribeParametersRequest.builder()
                .maxResults(maxResults)
                .build());

        if (describeParametersResponse.sdkHttpResponse().isSuccessful()) {
            log.debug("SSM describe parameters, maxResults; {}", maxResults);
            return describeParametersResponse.parameters();
        }
        // Same failure mapping as the other methods: the status text if present, otherwise the
        // fixed message, with the status code kept.
        if (describeParametersResponse.sdkHttpResponse().statusText().isPresent()) {
            throw new AwsMockException(describeParametersResponse.sdkHttpResponse().statusText().get(), describeParametersResponse.sdkHttpResponse().statusCode());
        }
        throw new AwsMockException("SSM describe parameters request failed", describeParametersResponse.sdkHttpResponse().statusCode());
    }

    /**
     * Delete parameter from parameter store
     *
     * @param name parameter name
     */
    public void deleteParameter(String name) throws AwsMockException {
        // The name is sent exactly as given and is also the only detail that gets logged on
        // success.
        DeleteParameterResponse response = this.ssmInternalClient.deleteParameter(DeleteParameterRequest.builder().name(name).build());

        if (response.sdkHttpResponse().isSuccessful()) {
            log.debug("SSM delete parameter, name: {}", name);
            return;
        }
        if (response.sdkHttpResponse().statusText().isPresent()) {
            throw new AwsMockException(response.sdkHttpResponse().statusText().get(), response.sdkHttpResponse().statusCode());
        }
        throw new AwsMockException("SSM delete parameter request failed", response.sdkHttpResponse().statusCode());
    }

    public void deleteAllParameters() throws AwsMockException {
        // All pages are read, at the service's maximum of 50 parameters each, before any is deleted.
        // AwsMockException thrown inside forEach (it must be unchecked to compile) stops the
        // remaining deletions.
        List<ParameterMetadata> parameters = ssmInternalClient.describeParametersPaginator(DescribeParametersRequest.builder()
                .maxResults(50)
                .build()).stream().flatMap(page -> page.parameters().stream()).toList();
        // Each name gets its own request through deleteParameter; for example, 120 parameters need
        // 3 describe pages (50, 50 and 20) and then 120 delete calls.
        parameters.forEach(parameter -> deleteParameter(parameter.name()));
    }

}
