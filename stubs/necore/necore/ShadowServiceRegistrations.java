/*
 * Stands in for the native core's part of classes ai.numbereight.sdk.platform.FileService,
 * UUIDService and LocaleService: their registration with the core.
 */
package necore;

import ai.numbereight.sdk.platform.FileService;
import ai.numbereight.sdk.platform.LocaleService;
import ai.numbereight.sdk.platform.UUIDService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class ShadowServiceRegistrations {
    static volatile String modelPath;
    static volatile String persistencePath;
    static volatile boolean uuidServiceRegistered;
    static volatile boolean localeServiceRegistered;

    @Implements(FileService.class)
    public static class ShadowFileService {
        @Implementation
        protected void register(String modelPath, String persistencePath) {
            ShadowServiceRegistrations.modelPath = modelPath;
            ShadowServiceRegistrations.persistencePath = persistencePath;
        }
    }

    @Implements(UUIDService.class)
    public static class ShadowUUIDService {
        @Implementation
        protected void register() {
            uuidServiceRegistered = true;
        }
    }

    @Implements(LocaleService.class)
    public static class ShadowLocaleService {
        @Implementation
        protected void register() {
            localeServiceRegistered = true;
        }
    }
}
