/*
 * Background service that subscribes to a RabbitMQ topic exchange and relays each message as an
 * in-app broadcast. Starting or binding passes an intent carrying "topic"; startConsuming replaces
 * the worker thread, which connects, binds a fresh queue to "logic_topic" with that topic as
 * routing key and loops on deliveries. Every state change goes through publishState, which records
 * it and broadcasts its code with optional message or error text. After a failure the worker waits
 * five seconds and reconnects; an interrupt ends it, and onDestroy interrupts it and closes the
 * connection.
 */
package com.lanreza.kaman_reincarnated.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;

import java.security.InvalidKeyException;

public class MessageService extends Service
{
    /**
     * Rebuilt by configure in both onCreate and onStartCommand.
     */
    protected ConnectionFactory connectionFactory;
    /**
     * Current consumer thread; replaced on each start or bind.
     */
    protected Thread worker;
    /**
     * Last connection opened by any worker; onDestroy closes it.
     */
    protected Connection connection;

    protected LocalBinder binder;

    protected boolean running;

    /**
     * Last event passed to publishState.
     */
    protected MessageEvent state;

    /**
     * The codes are what publishState puts in "msgs_event"; fromCode maps them back.
     */
    public enum MessageEvent
    {
        Connected(1),
        Disconnected(2),
        Connecting(3),
        ReceivedMessage(4),
        Error(5),
        Closed(6);

        private int code;

        MessageEvent(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }

        public static MessageEvent fromCode(int code)
        {
            switch(code)
            {
                case 1:
                    return MessageEvent.Connected;
                case 2:
                    return MessageEvent.Disconnected;
                case 3:
                    return MessageEvent.Connecting;
                case 4:
                    return MessageEvent.ReceivedMessage;
                case 5:
                    return MessageEvent.Error;
                case 6:
                    return MessageEvent.Closed;
                // Any code outside 1 to 6, e.g. 0, is read as Closed.
                default:
                    return MessageEvent.Closed;
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // The interrupt wakes nextDelivery or the retry sleep with InterruptedException, so the
        // worker returns.
        if(worker != null)
            worker.interrupt();

        // Closed is broadcast only if close does not throw.
        if(connection != null && connection.isOpen())
        {
            try
            {
                connection.close();
                publishState(MessageEvent.Closed, null, null);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        configure();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        configure();
        startConsuming(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    protected void configure()
    {
        connectionFactory = new ConnectionFactory();
        // Host, user and password come from system properties with built-in fallbacks; automatic
        // recovery is off because the worker loop does its own reconnecting.
        connectionFactory.setHost(System.getProperty("kaman.amqp.host", "203.0.113.10"));
        connectionFactory.setPort(5672);
        connectionFactory.setVirtualHost("messaging");
        connectionFactory.setUsername(System.getProperty("kaman.amqp.user", "USERNAME"));
        connectionFactory.setPassword(System.getProperty("kaman.amqp.password", "PASSWORD"));
        connectionFactory.setAutomaticRecoveryEnabled(false);
    }

    protected void startConsuming(final Intent intent)
    {
        running = false;
        // The old worker is interrupted but not joined, so it may still be closing while the new
        // one connects.
        if(worker != null)
            worker.interrupt();
        worker = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while(true)
                {
                    Connection own = null;
                    try
                    {
                        QueueingConsumer consumer;

                        // A null topic throws InvalidKeyException, which the generic handler
                        // reports as Disconnected and retries every five seconds.
                        String topic = intent.getStringExtra("topic");
                        if(topic == null)
                        {
                            throw new InvalidKeyException("No topic selected");
                        }

                        publishState(MessageEvent.Connecting, null, null);

                        connection = own = connectionFactory.newConnection();
                        Channel channel = own.createChannel();
                        channel.basicQos(1);

                        channel.exchangeDeclare("logic_topic", "topic");
                        // A queue declared without arguments is server-named, exclusive and
                        // auto-delete, so each connection gets a fresh queue.
                        String queueName = channel.queueDeclare().getQueue();

                        // Create consumer
                        consumer = new QueueingConsumer(channel);
                        channel.queueBind(queueName, "logic_topic", topic);
                        channel.basicConsume(queueName, true, consumer);

                        // Listen on topic
                        publishState(MessageEvent.Connected, null, null);

                        while(true)
                        {
                            QueueingConsumer.Delivery delivery = consumer.nextDelivery();
                            // The body is decoded with the platform default charset.
                            String message = new String(delivery.getBody());

                            publishState(MessageEvent.ReceivedMessage, message, null);
                        }
                    }
                    catch(InterruptedException ex)
                    {
                        publishState(MessageEvent.Error, null, ex.getLocalizedMessage());
                        ex.printStackTrace();
                        return;
                    }
                    catch(Exception ex)
                    {
                        publishState(MessageEvent.Disconnected, null, ex.getLocalizedMessage());
                        ex.printStackTrace();

                        try
                        {
                            // Wait five seconds and reconnect
                            Thread.sleep(5 * 1000);
                        }
                        catch (InterruptedException e1)
                        {
                            e1.printStackTrace();
                            // An interrupt during the wait also ends the thread.
                            return;
                        }
                    }
                    finally
                    {
                        try
                        {
                            // Closes its own connection, not the shared field, so a newer worker's
                            // connection is left alone.
                            if (own != null && own.isOpen())
                            {
                                own.close();
                                publishState(MessageEvent.Closed, null, null);
                            }
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });

        worker.start();
    }

    /**
     * Runs on the calling thread, mostly the worker; setPackage limits delivery to this app.
     */
    protected void publishState(MessageEvent event, String msg, String error)
    {
        state = event;

        Intent intent = new Intent("com.lanreza.kaman_android.msgs_action");
        intent.setPackage(getPackageName());
        intent.putExtra("msgs_event", event.getCode());

        if(msg != null)
            intent.putExtra("msgs_msg", msg);

        if(error != null)
            intent.putExtra("msgs_error", error);

        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        // Each bind restarts consumption with the bind intent's topic; the binder is made once and
        // reused.
        startConsuming(intent);

        if(binder == null)
            binder = new LocalBinder(this);

        return binder;
    }

    public class LocalBinder extends Binder {
        protected MessageService service;

        public LocalBinder(MessageService service)
        {
            this.service = service;
        }

        public MessageService getService()
        {
            // Return this service instance so clients can call public methods
            return service;
        }
    }
}
