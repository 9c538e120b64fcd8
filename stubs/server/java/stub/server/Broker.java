// Stand-in for the app's REST API: the live-message side. Once a message is stored, the backend
// publishes the event the app's core/MessageService reads to the RabbitMQ topic exchange
// "logic_topic" (virtual host "messaging") under the conversation's key, which is the topic the
// conversation screen binds: "global:{teacher}", "user:{larger id}.user:{smaller id}" or
// "device:{device id}.user:{user}". The body is {"c":1,"t":{"d","i","name"},"f":{...}}: to whom and
// from whom, as a device id "d" and a user id "i". The broker is Debian's rabbitmq-server on this
// machine (build/broker.sh), reached with the settings kaman.amqp.host, .user and .password; without
// it the message is still stored, and server.log says it was not published.
package stub.server;

import com.google.gson.JsonObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.nio.charset.StandardCharsets;

final class Broker {

    private Broker() {
    }

    static void publish(BackendServer server, String topic, JsonObject event) {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(System.getProperty("kaman.amqp.host", "127.0.0.1"));
        factory.setPort(5672);
        factory.setVirtualHost("messaging");
        factory.setUsername(System.getProperty("kaman.amqp.user", "kaman"));
        factory.setPassword(System.getProperty("kaman.amqp.password", "kaman"));
        factory.setConnectionTimeout(3000);
        try (Connection connection = factory.newConnection()) {
            Channel channel = connection.createChannel();
            channel.exchangeDeclare("logic_topic", "topic");
            channel.basicPublish("logic_topic", topic, null, BackendServer.GSON.toJson(event).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            server.log("live message on " + topic + " not published: " + e);
        }
    }
}
