/* Stands in for the native core's part of classes ai.numbereight.sdk.platform.CacheService and CacheService.Observer: routes to the *Impl methods and keeps the observers. */
package necore;

import ai.numbereight.sdk.platform.CacheService;
import ai.numbereight.sdk.platform.CacheService.Visibility;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Implements(CacheService.class)
public class ShadowCacheService {
    private static final Map<String, Observation> observations = new ConcurrentHashMap<>();

    private static final class Observation {
        final String key;
        final Visibility visibility;
        final CacheService.ObserverCallback callback;

        Observation(String key, Visibility visibility, CacheService.ObserverCallback callback) {
            this.key = key;
            this.visibility = visibility;
            this.callback = callback;
        }
    }

    private static Object impl(String name, ClassParameter<?>... params) {
        return ReflectionHelpers.callStaticMethod(CacheService.class, name, params);
    }

    private static ClassParameter<String> key(String key) {
        return ClassParameter.from(String.class, key);
    }

    private static ClassParameter<Visibility> vis(Visibility visibility) {
        return ClassParameter.from(Visibility.class, visibility);
    }

    @Implementation
    protected void register() {
    }

    @Implementation
    protected void emitStorageChange(String key, String value, Visibility visibility) {
        for (Observation o : observations.values()) {
            if (o.key.equals(key) && o.visibility == visibility) {
                o.callback.onChange(value);
            }
        }
    }

    @Implementation
    protected String get(String key, Visibility visibility) {
        return (String) impl("getImpl", key(key), vis(visibility));
    }

    @Implementation
    protected void remove(String key, Visibility visibility) {
        impl("removeImpl", key(key), vis(visibility));
    }

    @Implementation
    protected void set(String key, String value, Visibility visibility) {
        impl("setImpl", key(key), key(value), vis(visibility));
    }

    @Implementation
    protected void clear() {
        impl("clearImpl");
    }

    @Implementation
    protected CacheService.Observer observe(String key, Visibility visibility, CacheService.ObserverCallback callback) {
        String uuid = UUID.randomUUID().toString();
        CacheService.Observer observer = new CacheService.Observer();
        ReflectionHelpers.setField(observer, "uuid", uuid);
        impl("observeImpl", key(key), vis(visibility));
        observations.put(uuid, new Observation(key, visibility, callback));
        return observer;
    }

    @Implements(className = "ai.numbereight.sdk.platform.CacheService$Observer")
    public static class ShadowObserver {
        @Implementation
        protected void cancelImpl(String uuid) {
            Observation o = observations.remove(uuid);
            if (o != null && observations.values().stream().noneMatch(other -> other.key.equals(o.key) && other.visibility == o.visibility)) {
                impl("unobserveImpl", key(o.key), vis(o.visibility));
            }
        }
    }
}
