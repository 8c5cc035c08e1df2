package ai.numbereight.sdk.common.snapshots

/**
 * The formatter used to convert a snapshot to URL queries format.
 */
class QueryStringFormatter<R> : IFormatter<R> {

    override fun format(state: Map<String, R>): String {
        // An empty map yields an empty string.
        var queryString = ""

        // Joins entries with '&' in map order, inserting keys and values as is: {a=1, b=2} gives
        // "a=1&b=2".
        state.forEach { entry ->
            queryString = if (queryString.isEmpty())
                "${entry.key}=${entry.value}"
            else
                "$queryString&${entry.key}=${entry.value}"
        }

        return queryString
    }

}
