package ai.numbereight.sdk.common

internal object ServerDetails {
  /**
   * Scheme, host and port together give the server address; 443 is the https port.
   */
  const val SCHEME = "https"
  const val HOST = "server.service.example"
  const val PORT = 443

  const val AUTHORIZATION_HEADER = "Authorization"
  const val AUTHORIZATION_TYPE = "NE-App-Api-Key-v1"
  const val SDK_VERSION_HEADER = "SDK-Version"
  const val CONSENT_OPTIONS_HEADER = "Consent-Options"

  /**
   * The server address; the system property "numbereight.server" (e.g. "http://127.0.0.1:8080")
   * points it elsewhere.
   */
  fun baseUrl(): String = System.getProperty("numbereight.server") ?: "$SCHEME://$HOST:$PORT"
}
