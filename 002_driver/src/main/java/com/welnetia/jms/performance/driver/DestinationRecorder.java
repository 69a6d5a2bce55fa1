/*
 * Process-wide singleton that collects destination announcements from control messages. It keeps
 * the set of destination names to publish to and one kind per announced raw name.
 */
package com.welnetia.jms.performance.driver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

public class DestinationRecorder {

    private static DestinationRecorder INSTANCE = new DestinationRecorder();

    private DestinationRecorder() {
    }

    public static DestinationRecorder get() {
        return INSTANCE;
    }

    Set<String> destinationNames = new HashSet<String>();
    Map<String, String> destinationKindByName = new HashMap<String, String>();
    int recordCount = 0;

    /**
     * Empties the names, kinds and count so the next iteration starts from nothing.
     */
    public void reset() {
        destinationNames = new HashSet<String>();
        destinationKindByName = new HashMap<String, String>();
        recordCount = 0;
    }

    /**
     * Expects a TextMessage whose body holds at least three comma-separated fields: name, kind and
     * format. A format other than null is applied to the name, so orders,topic,%s.sub records
     * orders.sub, while orders,topic,null records orders. The kind is keyed by the raw name, not
     * the formatted one.
     */
    public void record(Message message) throws JMSException {
        String destinationName;
        if (message != null) {
            TextMessage textMessage = (TextMessage) message;
            String body = textMessage.getText();
            String[] fields = body.split(",");
            String durableNameFormat = fields[2];
            if (durableNameFormat != null && !durableNameFormat.equalsIgnoreCase("null")) {
                destinationName = String.format(durableNameFormat, fields[0]);
            } else {
                destinationName = fields[0];
            }
            destinationNames.add(destinationName);
            destinationKindByName.put(fields[0], fields[1]);
            System.out.println("Recorded control message (#" + ++recordCount + ")");
        }
    }

    public String[] getDestinationNames() {
        return destinationNames.toArray(new String[destinationNames.size()]);
    }

    public String getKind(String destinationName) {
        return destinationKindByName.get(destinationName);
    }


}
