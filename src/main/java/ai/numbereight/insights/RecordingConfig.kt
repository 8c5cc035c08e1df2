package ai.numbereight.insights

/**
 * Configuration of the data recording feature.
 *
 * @property deviceId Optional identifier to associate with a device. Defaults to null.
 * @property uploadWithWifiOnly Enables uploading the data only when a Wi-Fi connection is
 *      available. Defaults to false.
 * @property initialUploadDelay Initial delay before the first upload of the recorded data.
 *      Defaults to 3000.
 * @property uploadInterval Interval in which the recorded data should be uploaded.
 *      Defaults to 300000.
 * @property mostProbableOnly When enabled, only the most probable insights are recorded. Defaults
 *      to true.
 * @property topics The data topics to record, given as a list of topic labels. Defaults to
 *      activity, device_position, indoor_outdoor, reachability, situation, place, time and weather.
 * @property filters The filters to apply for each topic, as a map from topic label to filter string.
 */
data class RecordingConfig(
        var deviceId: String? = null,
        var uploadWithWifiOnly: Boolean = false,
        var initialUploadDelay: Long = 3000L,
        var uploadInterval: Long = 300000L,
        var mostProbableOnly: Boolean = true,
        var topics: List<String> = listOf(
                "activity",
                "device_position",
                "indoor_outdoor",
                "reachability",
                "situation",
                "place",
                "time",
                "weather"),
        var filters: Map<String, String> = mapOf(
                "activity" to "movavg:20s|uniq",
                "device_position" to "movavg:10s|uniq",
                "indoor_outdoor" to "movavg:20s|uniq",
                "reachability" to "hyst:20s|uniq",
                "situation" to "hyst:20s|uniq",
                "place" to "hyst:10s",
                "time" to "uniq",
                "weather" to "uniq")
)
