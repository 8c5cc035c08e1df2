package ai.numbereight.sdk

/**
 * Holds **NumberEight** parameters which can be applied to subscriptions.
 *
 * Filters can be combined with [and]. For example:
 *
 *     Parameters.CHANGES_ONLY.and(Parameters.SENSITIVITY_REAL_TIME);
 *
 */
class Parameters private constructor(val filter: String) {

    /**
     * Combine two filters with an **and** operation to create a new filter.
     *
     * The filters are joined with `|`, in order.
     *
     * @param other Another filter
     * @return The resulting joined filter
     */
    fun and(other: Parameters): Parameters = withFilter(this.filter + "|" + other.filter)

    /**
     * The presets are built once through withFilter and never change. and() always returns a new
     * Parameters and keeps the argument order. For example, CHANGES_ONLY.and(SENSITIVITY_SMOOTH)
     * gives "unique|average:20s,3s", while the reverse call gives "average:20s,3s|unique". Filter
     * strings are passed through without being checked, so withFilter accepts any text.
     */
    companion object {
        /**
         * No preprocessing.
         */
        @JvmField
        val SENSITIVITY_REAL_TIME = withFilter("")

        /**
         * [SENSITIVITY_REAL_TIME] averaged over 20 seconds, every 3 seconds
         */
        @JvmField
        val SENSITIVITY_SMOOTH = withFilter("average:20s,3s")

        /**
         * [SENSITIVITY_REAL_TIME] averaged over 1 minute, every 8 seconds
         */
        @JvmField
        val SENSITIVITY_SMOOTHER = withFilter("average:1m,8s")

        /**
         * [SENSITIVITY_REAL_TIME] averaged over 5 minutes, every 15 seconds
         */
        @JvmField
        val SENSITIVITY_LONG_TERM = withFilter("average:5m,15s")

        /**
         * Shows only unique data points.
         */
        @JvmField
        val CHANGES_ONLY = withFilter("unique")

        /**
         * Shows the most probable distinct data point only.
         */
        @JvmField
        val CHANGES_MOST_PROBABLE_ONLY = withFilter("unique:1")

        /**
         * Shows only significant changes, with a threshold of 0.3.
         */
        @JvmField
        val SIGNIFICANT_CHANGE = withFilter("sigchange:0.3")

        /**
         * Create parameters from a string value.
         *
         * @param filter Filter, see static fields in this class for examples
         * @return Resulting filter
         */
        @JvmStatic
        fun withFilter(filter: String): Parameters = Parameters(filter = filter)
    }
}
