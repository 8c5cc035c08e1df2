/*
 * Default currentContext supplier; it always returns null.
 */
package ai.numbereight.sdk

import android.content.Context

internal object NullContextSupplier : () -> Context? {
    override fun invoke(): Context? = null
}
