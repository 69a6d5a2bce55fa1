/*
 * Runs the driver as an endless series of iterations. Each iteration rereads the properties file,
 * so edits take effect on the next pass. It then waits on the control queue for client
 * announcements and, if any arrived, starts message production through the bridge context between
 * the left and right providers, blocking until production finishes. Shared state is then reset and
 * the baseline moves forward, so the next iteration counts only new announcements.
 */
package com.welnetia.jms.performance.driver;

import com.welnetia.jms.performance.driver.bridge.JmsBridgeContext;

import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;

public class StartPerfDriver {

    public static void main(String ... args) throws Exception {
        try {
            int iteration = 1;
            long baselineTs = System.currentTimeMillis();
            while (true) {

                Properties props = Config.readProperties();
                Config leftConfig = Config.loadConfig(props, "left.");
                Config rightConfig = Config.loadConfig(props, "right.");
                // Control keys left unset, including its JNDI environment, are inherited from the
                // right section.
                Config controlConfig = Config.loadConfig(props, "control.",
                        rightConfig); // defaults to right
                Config driverConfig = Config.loadConfig(props, "driver.");

                Logger.log("Awaiting clients for iteration " + iteration + ".....");
                ControlProviderManager controlManager = new ControlProviderManager(controlConfig, baselineTs);

                controlManager.awaitClients();

                String[] destinationNames = controlManager.getDestinationNames();
                // The baseline is not moved on this path, so announcements sent during the sleep
                // are still accepted next time.
                if (destinationNames == null || destinationNames.length == 0) {
                    Logger.log("WARNING: No messages were found on the control queue.");
                    Logger.log("Has the performance client been started?");
                    long awaitDestinationDelayInSeconds = getAwaitClientDelayInSeconds(driverConfig);
                    Logger.log("Not publishing messages this iteration. Retrying in " + awaitDestinationDelayInSeconds + " seconds.");
                    Logger.log("");
                    Thread.sleep(TimeUnit.SECONDS.toMillis(awaitDestinationDelayInSeconds));
                    iteration++;
                    continue;
                }

                StringBuilder msg = new StringBuilder("INFO: publishing to the following canonical destinations: ");
                for (String dest : destinationNames) {
                    msg.append(dest).append(' ');
                }
                Logger.log(msg.toString());

                JmsBridgeContext.init(driverConfig, 
                        new BasicProviderManager(leftConfig),
                        new BasicProviderManager(rightConfig));
                // Truncating conversion, so 90 seconds is reported as 1 minute.
                long minutesOfMessageProduction = TimeUnit.SECONDS.toMinutes(JmsBridgeContext.get().getIterationDelayInSeconds());
                Logger.log("Starting message production for iteration " + iteration + ".....for " + minutesOfMessageProduction + " minutes.");
                ScheduledFuture processFuture = JmsBridgeContext.get().produceMessages();
                try {
                    // Blocks until the scheduled production task completes or fails.
                    processFuture.get();
                    Logger.log("Finished message production for iteration " + iteration + ".");
                } catch (Exception e) {
                    Logger.log("WARNING: Failed to close down message production cleanly.");
                    Logger.log(" This may eventually chew up thread resources and may also ");
                    Logger.log(" indicate a protocol error on the CLOSE frame. Continuing.");
                    Logger.log(e);
                    Logger.log("");
                }
                JmsBridgeContext.reset();
                // Clearing the recorder keeps this iteration's names from passing the next
                // iteration's empty check.
                DestinationRecorder.get().reset();
                iteration++;
                baselineTs = System.currentTimeMillis();
            }
        } catch (Throwable t) {
            Logger.log("FATAL: unexpected exception in the driver process.  Please report this to the development team.");
            Logger.log(t);
        }
    }

    /**
     * Seconds to sleep when no client announced itself; defaults to 10.
     */
    private static long getAwaitClientDelayInSeconds(Config driverConfig) {
        return driverConfig.getLongPropertyValue("awaitClientDelayInSeconds", 10L);
    }

    private static boolean pingAll(Config left, Config right, Config control) throws NamingException {
        boolean result = true;
        String errMsgFormat = "Failure while connecting to %s.";
        return result;
    }

    /**
     * Logs the host and returns false on any failure. The stack trace goes to standard error here,
     * unlike Logger, which writes to standard output.
     */
    private static boolean ping(Config config, AbstractProviderManager controlManager, String errMsg) {
        try {
            String hostDescriptor = config.getHostDescriptor();
            Logger.log("Testing connection to " + hostDescriptor + ".");
            controlManager.ping();
            return true;
        } catch (Exception e) {
            Logger.log(errMsg);
            e.printStackTrace();
            return false;
        }
    }


}
