/*
 * Holds bridge state for the whole process, set by init and cleared by reset, and runs one timed
 * bridging iteration. produceMessages builds a bridged connection from the two provider managers,
 * looks up each recorded destination on the left provider and creates a consumer for each one.
 * Each consumer's listener calls back into findOrCreateRightDestination to resolve the matching
 * right destination. A single-threaded scheduler later closes the bridge, and callers get that
 * future to wait on. All state is static, so init must run before get and before any bridged
 * session creates consumers.
 */
package com.welnetia.jms.performance.driver.bridge;

import com.welnetia.jms.performance.driver.BasicProviderManager;
import com.welnetia.jms.performance.driver.Config;
import com.welnetia.jms.performance.driver.DestinationRecorder;
import com.welnetia.jms.performance.driver.Logger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.NamingException;

public class JmsBridgeContext {
    
    private static JmsBridgeContext INSTANCE;
    private static BasicProviderManager leftProviderManager;
    private static BasicProviderManager rightProviderManager;
    private static Config config;
    private static ScheduledExecutorService schedulerService =   Executors.newScheduledThreadPool(1);
    
    private static Map<Destination, String> destinationNamesByLeftDestination;
    private final static String DESTINATION_STRATEGY = "destination.strategy";
    private final static String DESTINATION_STRATEGY_SESSION = "session";
    /**
     * Throws IllegalStateException until init has run, and again after reset.
     */
    public static JmsBridgeContext get(){
        if (INSTANCE==null){
            throw new IllegalStateException("Please initialize using " + JmsBridgeContext.class.getSimpleName()  + ".init method");
        }
        return INSTANCE;
    }
    
    private JmsBridgeContext(){
    }

    /**
     * Resolves the right-side counterpart of a left destination through its recorded name. With
     * destination.strategy set to "session" (in any case), the destination is created on
     * rightSession according to the kind DestinationRecorder records for that name: "topic" and
     * "durable-topic" give a topic, "queue" gives a queue, and any other kind gives null. Any
     * other strategy value, including the "lookup" default, looks the name up through the right
     * provider manager. Example: a name "orders" of kind "queue" under the session strategy yields
     * rightSession.createQueue("orders").
     */
    public Destination findOrCreateRightDestination(Destination leftDestination, Session rightSession) throws JMSException, NamingException{
        // The name comes from the cache that produceMessages fills, so the left destination must
        // have been recorded there first.
        String destinationName = destinationNamesByLeftDestination.get(leftDestination);

        if (DESTINATION_STRATEGY_SESSION.equalsIgnoreCase(config.getPropertyValue(DESTINATION_STRATEGY, "lookup"))){
            DestinationRecorder destinationRecorder = DestinationRecorder.get();
            String destinationKind = destinationRecorder.getKind(destinationName);
            if("topic".equalsIgnoreCase(destinationKind)){
                System.out.println(System.currentTimeMillis() + " -- START findOrCreateRightDestination::create " + destinationName);
                Topic t = rightSession.createTopic(destinationName);
                System.out.println(System.currentTimeMillis() + " -- STOP  findOrCreateRightDestination::create " + destinationName);
                return t;
            }
            else if("queue".equalsIgnoreCase(destinationKind)){
                return rightSession.createQueue(destinationName);
            }
            else if("durable-topic".equalsIgnoreCase(destinationKind)){
                return rightSession.createTopic(destinationName);
            }
            return null;
        }
        else {
            System.out.println(System.currentTimeMillis() + " -- findOrCreateRightDestination::lookup" + destinationName);
            return rightProviderManager.lookupDestination(destinationName);
        }

    }
    
    /**
     * Replaces all static state and creates a fresh, empty destination cache, so calling it again
     * discards names cached by earlier runs.
     */
    public static void init(Config driverConfig,  BasicProviderManager left,  BasicProviderManager right) throws NamingException{
        leftProviderManager = left;
        rightProviderManager = right;
        config = driverConfig;
        //////////////////////////////////////////////////////
        // Cache of left Destination instances to their destination names, filled in by produceMessages
        destinationNamesByLeftDestination = new LinkedHashMap<Destination, String>();
        INSTANCE = new JmsBridgeContext();
    }

    /**
     * Clears the fields init sets, after which get throws again. The scheduler is kept, so tasks
     * already scheduled by produceMessages still run.
     */
    public static void reset(){
        leftProviderManager = null;
        rightProviderManager = null;
        destinationNamesByLeftDestination = null;
        config = null;
        INSTANCE = null;
    }
    
    /**
     * The wiring happens through the bridged wrappers: the reassigned factory yields a
     * JmsBridgeConnection, its session is a JmsBridgeSession, and each createConsumer call on that
     * session attaches a forwarding listener. The returned future completes once the scheduled
     * shutdown, including its pause, has finished.
     */
    public ScheduledFuture<?> produceMessages() throws JMSException, NamingException {
        //////////////////////////////////////////////////////
        // Obtain a connection factory from each end of this bridge and link them
        ConnectionFactory leftConnectionFactory = leftProviderManager.getConnectionFactory();
        ConnectionFactory rightConnectionFactory = rightProviderManager.getConnectionFactory();
        leftConnectionFactory = JmsBridgeConnectionFactory.link(leftConnectionFactory, rightConnectionFactory);
        //////////////////////////////////////////////////////
        // Create a connection to the left provider
        final Connection leftConnection = leftConnectionFactory.createConnection();
        final Session leftSession;
        try {
            //////////////////////////////////////////////////////
            // Create a session to the left provider
            leftSession = leftConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            //////////////////////////////////////////////////////
            // For each destination name from the performance driver, cache Destination instances corresponding to that name 
            String[] destinationNames = DestinationRecorder.get().getDestinationNames();
            // A null or empty name list adds nothing, but consumers are still created for names
            // cached by earlier calls since init.
            if (destinationNames!=null && destinationNames.length>0){
                for (String rawDestinationName : destinationNames){
                    // Keyed by the looked-up Destination object, so two names whose lookups give
                    // equal destinations share one entry that holds the later name.
                    destinationNamesByLeftDestination.put(leftProviderManager.lookupDestination(rawDestinationName),  rawDestinationName);
                }
            }
            //////////////////////////////////////////////////////
            // Create a forwarding consumer for each destination.
            for (Destination d:destinationNamesByLeftDestination.keySet()){
                leftSession.createConsumer(d);
            }
            //////////////////////////////////////////////////////
            // Start the bridged connections.
            leftConnection.start();
        } catch (JMSException | NamingException | RuntimeException e) {
            // Closing is scheduled only once production starts, so a failure closes the bridged
            // connections here.
            leftConnection.close();
            throw e;
        }
        //////////////////////////////////////////////////////
        // Cannot be that this never stops. Schedule a stop on a different thread.
        long iterationDelayInSeconds = getIterationDelayInSeconds();
        // Shutdown runs in the order session close, stop, then connection close, and the
        // connection close also removes the pair from connectionBridgeMap. The scheduler has one
        // thread, so the ten-second pause delays any other task scheduled on it.
        return schedulerService.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    leftSession.close();
                    leftConnection.stop();
                    leftConnection.close();
                    // Allow for any pending messages to complete.
                    Thread.sleep(10000);
                } catch (Exception e){
                    // Any failure, including an interrupted sleep, is only logged, and the close
                    // steps after the failing one are skipped.
                    Logger.log("WARNING: Error while shutting down message production.");
                    Logger.log("We may fail to close all bridged resources leading to further exceptions.");
                    Logger.log("Continuing regardless. If the problem persists, restart this process.");
                    Logger.log(e);
                }
                
            }
        }, iterationDelayInSeconds , TimeUnit.SECONDS);
    }

    /**
     * Falls back to 600 seconds (10 * 60, ten minutes) when the configuration gives no value.
     */
    public long getIterationDelayInSeconds() {
        return config.getLongPropertyValue("iterationDelayInSeconds",10 * 60);
    }
    
}
