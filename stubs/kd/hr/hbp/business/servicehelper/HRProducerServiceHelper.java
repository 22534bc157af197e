// Stand-in for the HR platform's MQ producer. Rule: a published message is kept in memory, per region and queue, where a reader (a test) takes it; nothing is delivered.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRProducerServiceHelper {

    private static final Map<String, List<Map<String, Object>>> PUBLISHED = new ConcurrentHashMap<>();

    public static void publishByDynamicQueue(String region, String queue, Map<String, Object> message) {
        getPublished(region, queue).add(new HashMap<>(message));
    }

    /** The messages published to the queue of the region, oldest first (the kept list itself). */
    public static List<Map<String, Object>> getPublished(String region, String queue) {
        return PUBLISHED.computeIfAbsent(region + "/" + queue, key -> Collections.synchronizedList(new ArrayList<>()));
    }
}
