/*
 * STAND-IN: the SSM parameter store part of the awsmock gateway stand-in (AWS JSON 1.1, X-Amz-Target:
 * AmazonSSM.<Action>). Parameters are held in memory.
 */
package stubs;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import stubs.AwsMockGatewayStub.AwsError;

/**
 * SSM parameters in memory, each held as its infrastructure entry: Name and Value.
 */
class SsmStub extends AwsMockGatewayStub.StubModule {

  private final AwsMockGatewayStub gateway;
  private final Map<String, ObjectNode> parameters = new LinkedHashMap<>();

  SsmStub(AwsMockGatewayStub gateway) {
    this.gateway = gateway;
  }

  @Override
  synchronized JsonNode call(String action, JsonNode request) {
    ObjectNode result = AwsMockGatewayStub.JSON.createObjectNode();
    switch (action) {
      case "PutParameter" -> {
        // Overwrite is not read, so an existing name always fails, unlike SSM, which replaces the
        // value and raises the version when Overwrite is true.
        if (parameters.containsKey(text(request, "Name"))) {
          throw new AwsError("ParameterAlreadyExists", "Parameter exists: " + request.get("Name").asText());
        }
        importResource(request);
        result.put("Version", 1).put("Tier", "Standard");
      }
      case "GetParameter" -> {
        ObjectNode parameter = parameter(request);
        // Type is always String and Version always 1, whatever the put gave, so a SecureString
        // value comes back as plain text even without WithDecryption.
        result.putObject("Parameter").put("Name", parameter.get("Name").asText()).put("Type", "String")
            .put("Value", parameter.get("Value").asText()).put("Version", 1)
            .put("ARN", "arn:aws:ssm:" + gateway.region + ":" + gateway.accountId + ":parameter/" + parameter.get("Name").asText());
      }
      case "DescribeParameters" -> {
        // MaxResults lies between 1 and 50; NextToken, where more follow, is the index of the next page's first one
        int maxResults = request.path("MaxResults").asInt(50);
        if (maxResults < 1 || maxResults > 50) {
          throw new AwsError("ValidationException", "1 validation error detected: Value '" + maxResults
              + "' at 'maxResults' failed to satisfy constraint: Member must have value between 1 and 50");
        }
        int from = request.path("NextToken").asInt(0);
        ArrayNode list = result.putArray("Parameters");
        parameters.values().stream().skip(from).limit(maxResults)
            .forEach(p -> list.addObject().put("Name", p.get("Name").asText()).put("Type", "String").put("Version", 1));
        if (from + maxResults < parameters.size()) {
          result.put("NextToken", String.valueOf(from + maxResults));
        }
      }
      case "DeleteParameter" -> parameters.remove(parameter(request).get("Name").asText());
      default -> super.call(action, request);
    }
    return result;
  }

  private ObjectNode parameter(JsonNode request) {
    ObjectNode parameter = parameters.get(text(request, "Name"));
    if (parameter == null) {
      throw new AwsError("ParameterNotFound", "Parameter not found: " + request.get("Name").asText());
    }
    return parameter;
  }

  @Override
  synchronized void importResource(JsonNode resource) {
    parameters.put(text(resource, "Name"), AwsMockGatewayStub.JSON.createObjectNode()
        .put("Name", resource.get("Name").asText()).put("Value", text(resource, "Value")));
  }

  @Override
  synchronized void exportResources(ArrayNode resources) {
    parameters.values().forEach(p -> resources.add(p.deepCopy()));
  }

  @Override
  synchronized void clean() {
    parameters.clear();
  }
}
