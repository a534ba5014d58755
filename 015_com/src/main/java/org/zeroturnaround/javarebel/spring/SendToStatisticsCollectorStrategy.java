/*
 * Ships one snapshot of Spring bean statistics. Each SpringMetrics.Keys entry is renamed to a
 * dotted statistics name and its number is converted to a string. The whole map is then handed to
 * the statistics collector under the group "spring-metrics".
 */
package org.zeroturnaround.javarebel.spring;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

class SendToStatisticsCollectorStrategy implements ShipmentStrategy {

  @Override
  public void send(Map<String, Integer> stats) {
    Map<String, String> statsMap = new HashMap<String, String>();
    // Every key must be present in stats, because a missing entry unboxes null and throws a
    // NullPointerException. SpringMetrics.sendStats fills all eight keys.
    statsMap.put("frameworks.spring-beans.count-singleton-reloaded",      Integer.toString(stats.get(SpringMetrics.Keys.SINGLETONS_RELOADED)));
    statsMap.put("frameworks.spring-beans.count-singleton",               Integer.toString(stats.get(SpringMetrics.Keys.SINGLETONS_COUNTED)));
    statsMap.put("frameworks.spring-beans.count-singleton-reconfigured",  Integer.toString(stats.get(SpringMetrics.Keys.SINGLETONS_RECONFIGURED)));

    statsMap.put("frameworks.spring-beans.count-non-singleton",               Integer.toString(stats.get(SpringMetrics.Keys.NON_SINGLETONS_COUNTED)));
    statsMap.put("frameworks.spring-beans.count-non-singleton-reloaded",      Integer.toString(stats.get(SpringMetrics.Keys.NON_SINGLETONS_RELOADED)));
    statsMap.put("frameworks.spring-beans.count-non-singleton-reconfigured",  Integer.toString(stats.get(SpringMetrics.Keys.NON_SINGLETONS_RECONFIGURED)));

    statsMap.put("frameworks.spring-beans.count-registerBean",  Integer.toString(stats.get(SpringMetrics.Keys.FUNCTIONAL_BEAN_REGISTER)));
    // Route registrations are reported under a webflux name, while the other seven entries use the
    // spring-beans prefix.
    statsMap.put("frameworks.spring-webflux.count-RouterFunctions-route",  Integer.toString(stats.get(SpringMetrics.Keys.FUNCTIONAL_ROUTE_REGISTER)));
    StatisticsCollectorFactory.getInstance().addStatisticsItems("spring-metrics", statsMap);
  }
}
