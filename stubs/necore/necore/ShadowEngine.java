/*
 * Stands in for the native core's part of classes ai.numbereight.sdk.engine.Engine, Engine.PublishChannel
 * and Engine.Subscription: topics with their publishers, subscriptions and last events. A publisher
 * runs (onStart) while its topic has subscriptions and stops (onStop) when the last one is cancelled.
 */
package necore;

import ai.numbereight.sdk.NumberEight;
import ai.numbereight.sdk.common.QoSLevel;
import ai.numbereight.sdk.common.exceptions.ChannelClosed;
import ai.numbereight.sdk.common.exceptions.QoSError;
import ai.numbereight.sdk.engine.Engine;
import ai.numbereight.sdk.types.event.Event;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(Engine.class)
public class ShadowEngine {
    private static final AtomicInteger nextId = new AtomicInteger();

    @RealObject
    private Engine realEngine;
    private final Map<String, List<Publisher>> publishers = new HashMap<>();
    private final Map<String, List<ShadowSubscription>> subscriptions = new HashMap<>();
    private final Map<String, Event> lastEvents = new HashMap<>();
    private final Map<String, List<String>> groups = new HashMap<>();
    private volatile boolean inferenceRunning;

    /** What serves a topic: a PublishChannel (through its EventHandler, if any) or a Sensor. */
    abstract static class Publisher {
        final String topic;
        final int id = nextId.incrementAndGet();
        volatile boolean active;

        Publisher(String topic) {
            this.topic = topic;
        }

        abstract void start();

        abstract void stop();

        abstract void request(Engine.RequestCallback callback);

        abstract QoSError setQoS(QoSLevel qos);
    }

    static byte[] newUuid() {
        UUID uuid = UUID.randomUUID();
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    /** Calls a Kotlin member the core calls back, passing on what it throws. */
    static Object callBack(Class<?> owner, Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method method = owner.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw ShadowEngine.<RuntimeException>rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable t) throws T {
        throw (T) t;
    }

    Engine engine() {
        return realEngine;
    }

    void addPublisher(Publisher publisher) {
        synchronized (this) {
            publishers.computeIfAbsent(publisher.topic, t -> new ArrayList<>()).add(publisher);
        }
        updateActive(publisher.topic);
    }

    void removePublisher(Publisher publisher) {
        synchronized (this) {
            List<Publisher> list = publishers.get(publisher.topic);
            if (list != null) {
                list.remove(publisher);
            }
        }
        if (publisher.active) {
            publisher.active = false;
            publisher.stop();
        }
    }

    private synchronized List<Publisher> publishersOf(String topic) {
        return new ArrayList<>(publishers.getOrDefault(topic, List.of()));
    }

    private void updateActive(String topic) {
        boolean demand;
        synchronized (this) {
            demand = !subscriptions.getOrDefault(topic, List.of()).isEmpty();
        }
        for (Publisher publisher : publishersOf(topic)) {
            if (publisher.active != demand) {
                publisher.active = demand;
                if (demand) {
                    publisher.start();
                } else {
                    publisher.stop();
                }
            }
        }
    }

    void publish(String topic, Event event) {
        List<ShadowSubscription> targets;
        synchronized (this) {
            lastEvents.put(topic, event);
            targets = new ArrayList<>(subscriptions.getOrDefault(topic, List.of()));
        }
        for (ShadowSubscription subscription : targets) {
            if (!subscription.paused) {
                subscription.callback.call(topic, event);
            }
        }
    }

    @Implementation
    protected void create() {
    }

    @Implementation
    protected void destroy() {
    }

    @Implementation
    protected void startInference() {
        inferenceRunning = true;
    }

    @Implementation
    protected void stopInference() {
        inferenceRunning = false;
    }

    @Implementation
    protected static String getVersion() {
        return NumberEight.VERSION;
    }

    @Implementation
    protected synchronized Event get(String topic, String filter) {
        return lastEvents.get(topic);
    }

    @Implementation
    protected boolean request(String topic, String filter, Engine.Callback callback) {
        List<Publisher> serving = publishersOf(topic);
        if (!serving.isEmpty()) {
            serving.get(0).request(event -> callback.call(topic, event));
            return true;
        }
        Event last = get(topic, filter);
        if (last != null) {
            callback.call(topic, last);
        }
        return last != null;
    }

    @Implementation
    protected Engine.Subscription subscribe(String topic, String filter, QoSLevel qos, Engine.QoSCallback qosCallback, Engine.Callback callback) {
        Engine.Subscription subscription = realEngine.new Subscription();
        ShadowSubscription shadow = Shadow.extract(subscription);
        shadow.engine = this;
        shadow.topic = topic;
        shadow.callback = callback;
        synchronized (this) {
            subscriptions.computeIfAbsent(topic, t -> new ArrayList<>()).add(shadow);
        }
        if (qos != null) {
            for (Publisher publisher : publishersOf(topic)) {
                QoSError error = publisher.setQoS(qos);
                if (error != null && qosCallback != null) {
                    qosCallback.notifyQoSViolation(topic, error);
                }
            }
        }
        updateActive(topic);
        return subscription;
    }

    @Implementation
    protected synchronized void addGroup(String groupName, List<String> topics) {
        groups.put(groupName, new ArrayList<>(topics));
    }

    @Implementation
    protected synchronized void removeGroup(String groupName) {
        groups.remove(groupName);
    }

    @Implementation
    protected synchronized boolean publisherExists(String topic) {
        return !publishers.getOrDefault(topic, List.of()).isEmpty();
    }

    @Implementation
    protected Engine.PublishChannel registerPublisher(String topic) {
        return registerPublisher(topic, null);
    }

    @Implementation
    protected Engine.PublishChannel registerPublisher(String topic, Engine.EventHandler eventHandler) {
        Engine.PublishChannel channel = realEngine.new PublishChannel();
        ShadowPublishChannel shadow = Shadow.extract(channel);
        shadow.engine = this;
        shadow.publisher = new Publisher(topic) {
            @Override
            void start() {
                if (eventHandler != null) {
                    eventHandler.onStart();
                }
            }

            @Override
            void stop() {
                if (eventHandler != null) {
                    eventHandler.onStop();
                }
            }

            @Override
            void request(Engine.RequestCallback callback) {
                if (eventHandler != null) {
                    eventHandler.onRequest(callback);
                } else {
                    Event last = get(topic, null);
                    if (last != null) {
                        callback.call(last);
                    }
                }
            }

            @Override
            QoSError setQoS(QoSLevel qos) {
                return eventHandler != null ? eventHandler.onSetQoS(qos) : null;
            }
        };
        addPublisher(shadow.publisher);
        return channel;
    }

    @Implements(className = "ai.numbereight.sdk.engine.Engine$PublishChannel")
    public static class ShadowPublishChannel {
        private final byte[] uuid = newUuid();
        private ShadowEngine engine;
        private Publisher publisher;
        private volatile boolean open = true;

        @Implementation
        protected byte[] getUuid() {
            return uuid.clone();
        }

        @Implementation
        protected String getPath() {
            return publisher.topic + "/" + publisher.id;
        }

        @Implementation
        protected int getId() {
            return publisher.id;
        }

        @Implementation
        protected String getTopic() {
            return publisher.topic;
        }

        @Implementation
        protected boolean isActive() {
            return open && publisher.active;
        }

        @Implementation
        protected boolean isOpen() {
            return open;
        }

        @Implementation
        protected void publish(Event event) throws ChannelClosed {
            if (!open) {
                throw new ChannelClosed("The publish channel for " + publisher.topic + " is closed");
            }
            engine.publish(publisher.topic, event);
        }

        @Implementation
        protected void close() throws ChannelClosed {
            if (!open) {
                throw new ChannelClosed("The publish channel for " + publisher.topic + " is closed");
            }
            open = false;
            engine.removePublisher(publisher);
        }

        @Implementation
        protected void destroy() {
        }
    }

    @Implements(className = "ai.numbereight.sdk.engine.Engine$Subscription")
    public static class ShadowSubscription {
        private final byte[] uuid = newUuid();
        private ShadowEngine engine;
        private String topic;
        Engine.Callback callback;
        volatile boolean paused;

        @Implementation
        protected byte[] getUuid() {
            return uuid.clone();
        }

        @Implementation
        protected String getTopic() {
            return topic;
        }

        @Implementation
        protected void cancel() {
            synchronized (engine) {
                List<ShadowSubscription> list = engine.subscriptions.get(topic);
                if (list != null) {
                    list.remove(this);
                }
            }
            engine.updateActive(topic);
        }

        @Implementation
        protected void destroy() {
        }
    }
}
