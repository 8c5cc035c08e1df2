/*
 * Stands in for the native core's part of class ai.numbereight.sdk.engine.sensor.Sensor: the sensor
 * as its topic's publisher once init() runs, with periodic tasks on a timer.
 */
package necore;

import ai.numbereight.sdk.common.QoSLevel;
import ai.numbereight.sdk.common.exceptions.ChannelClosed;
import ai.numbereight.sdk.common.exceptions.QoSError;
import ai.numbereight.sdk.engine.Engine;
import ai.numbereight.sdk.engine.sensor.Sensor;
import ai.numbereight.sdk.types.event.Event;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@Implements(Sensor.class)
public class ShadowSensor {
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "necore-sensor-tasks");
        thread.setDaemon(true);
        return thread;
    });

    @RealObject
    private Sensor realSensor;
    ShadowEngine engine;
    private ShadowEngine.Publisher publisher;
    private volatile boolean initialized;
    private final Map<ByteBuffer, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();

    @Implementation
    protected void create(Engine engine, String topic) {
        this.engine = Shadow.extract(engine);
        publisher = new ShadowEngine.Publisher(topic) {
            @Override
            void start() {
                ShadowEngine.callBack(Sensor.class, realSensor, "onStart", new Class<?>[0]);
            }

            @Override
            void stop() {
                ShadowEngine.callBack(Sensor.class, realSensor, "onStop", new Class<?>[0]);
            }

            @Override
            void request(Engine.RequestCallback callback) {
                ShadowEngine.callBack(Sensor.class, realSensor, "onRequest", new Class<?>[] {Engine.RequestCallback.class}, callback);
            }

            @Override
            QoSError setQoS(QoSLevel qos) {
                return (QoSError) ShadowEngine.callBack(Sensor.class, realSensor, "onSetQoS", new Class<?>[] {QoSLevel.class}, qos);
            }
        };
    }

    @Implementation
    protected void init() {
        if (!initialized) {
            initialized = true;
            engine.addPublisher(publisher);
        }
    }

    @Implementation
    protected void close() {
        if (initialized) {
            initialized = false;
            destroy();
            engine.removePublisher(publisher);
        }
    }

    @Implementation
    protected void destroy() {
        tasks.values().forEach(task -> task.cancel(false));
        tasks.clear();
    }

    @Implementation
    protected byte[] everyMicros(long interval, Runnable task) {
        byte[] id = ShadowEngine.newUuid();
        tasks.put(ByteBuffer.wrap(id), timer.scheduleAtFixedRate(task, interval, interval, TimeUnit.MICROSECONDS));
        return id.clone();
    }

    @Implementation
    protected void cancelTask(byte[] taskId) {
        ScheduledFuture<?> task = tasks.remove(ByteBuffer.wrap(taskId));
        if (task != null) {
            task.cancel(false);
        }
    }

    @Implementation
    protected void publish(Event event) throws ChannelClosed {
        if (!initialized) {
            throw new ChannelClosed("The publish channel for " + publisher.topic + " is closed");
        }
        engine.publish(publisher.topic, event);
    }

    @Implementation
    protected void request(Engine.Callback callback) {
        publisher.request(event -> callback.call(publisher.topic, event));
    }

    @Implementation
    protected String getTopic() {
        return publisher.topic;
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
    protected boolean isInitialized() {
        return initialized;
    }

    @Implementation
    protected boolean isActive() {
        return initialized && publisher.active;
    }
}
