/*
 * Initialises or registers the SDK's platform services in a fixed order. The companion holds a
 * single OkHttp-backed HTTP service that is registered last.
 */
package ai.numbereight.sdk.platform

class ServiceManager {
    companion object {
        private val httpService = OkHttpService()

        fun initialize() {
            AuthService.initialize()
            CacheService.initialize()
            ConsentService.initialize()
            UUIDService.registerService()
            LocaleService.registerService()
            httpService.register()
        }
    }
}
