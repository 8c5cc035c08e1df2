/*
 * Stands in for the native core's part of class ai.numbereight.sdk.engine.sensor.CompoundSensor: its
 * dependencies (prepareDependencies on init, then require/optional/subscribe on other topics).
 */
package necore;

import ai.numbereight.sdk.common.exceptions.RequirementNotFound;
import ai.numbereight.sdk.engine.Engine;
import ai.numbereight.sdk.engine.sensor.CompoundSensor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(CompoundSensor.class)
public class ShadowCompoundSensor extends ShadowSensor {
    @RealObject
    private CompoundSensor realCompound;
    private final Map<String, List<Engine.Subscription>> dependencies = new ConcurrentHashMap<>();

    private List<ShadowEngine.ShadowSubscription> shadowsOf(String topic) {
        List<ShadowEngine.ShadowSubscription> shadows = new ArrayList<>();
        for (Engine.Subscription subscription : dependencies.getOrDefault(topic, List.of())) {
            shadows.add(Shadow.extract(subscription));
        }
        return shadows;
    }

    @Override
    @Implementation
    protected void create(Engine engine, String topic) {
        super.create(engine, topic);
    }

    @Override
    @Implementation
    protected void init() {
        ShadowEngine.callBack(CompoundSensor.class, realCompound, "prepareDependencies", new Class<?>[0]);
        super.init();
    }

    @Override
    @Implementation
    protected void close() {
        dependencies.keySet().forEach(this::removeSubscriptions);
        super.close();
    }

    @Override
    @Implementation
    protected void destroy() {
        super.destroy();
    }

    @Implementation
    protected void require(String topic, String filter, Engine.Callback handler) throws RequirementNotFound {
        if (!engine.publisherExists(topic)) {
            throw new RequirementNotFound("No publisher for required topic " + topic);
        }
        subscribe(topic, filter, handler);
    }

    @Implementation
    protected boolean optional(String topic, String filter, Engine.Callback handler) {
        subscribe(topic, filter, handler);
        return engine.publisherExists(topic);
    }

    @Implementation
    protected void subscribe(String topic, String filter, Engine.Callback handler) {
        Engine.Subscription subscription = engine.engine().subscribe(topic, filter, null, null, handler);
        dependencies.computeIfAbsent(topic, t -> new ArrayList<>()).add(subscription);
    }

    @Implementation
    protected void removeSubscriptions(String topic) {
        List<Engine.Subscription> removed = dependencies.remove(topic);
        if (removed != null) {
            removed.forEach(Engine.Subscription::cancel);
        }
    }

    @Implementation
    protected void pauseSubscriptions(String topic) {
        shadowsOf(topic).forEach(s -> s.paused = true);
    }

    @Implementation
    protected void resumeSubscriptions(String topic) {
        shadowsOf(topic).forEach(s -> s.paused = false);
    }

    @Implementation
    protected boolean areSubscriptionsEnabled(String topic) {
        List<ShadowEngine.ShadowSubscription> shadows = shadowsOf(topic);
        return !shadows.isEmpty() && shadows.stream().noneMatch(s -> s.paused);
    }
}
