package example;

import java.util.List;

import org.bralavex.awsmock.container.awsmockcontainer.awsmock.AwsMockContainer;
import org.bralavex.awsmock.container.awsmockcontainer.services.SqsModule;

import software.amazon.awssdk.services.sqs.model.Message;

/**
 * Starts an awsmock container on the Docker host named by the DOCKER_HOST system property, sends a message through
 * SQS and receives it, then stops and removes the container.
 */
public class AwsMockExample {

  public static void main(String[] args) {
    AwsMockContainer container = AwsMockContainer.builder().randomPorts().build();
    container.start();
    System.out.println("awsmock version: " + container.getAwsmockVersion());
    System.out.println("container version: " + container.getContainerVersion());
    System.out.println("endpoint: " + container.getEndpoint());
    System.out.println("region: " + container.getRegion());

    SqsModule sqs = container.sqs();
    String queueUrl = sqs.createSqsQueue("example");
    sqs.sendMessage(queueUrl, "Hello from awsmock");
    List<Message> messages = sqs.receiveMessages(queueUrl, 1, 5, 30);
    System.out.println("received: " + messages.get(0).body());

    container.stopContainer();
    container.removeContainer();
  }
}
