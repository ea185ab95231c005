/*
 * Base for monitors whose communication errors are ignored unless a subclass overrides
 * onCommunicationError.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.StarIO10Exception

internal abstract class MonitorErrorHandler {
    open fun onCommunicationError(exception: StarIO10Exception) {
        // Do nothing by default.
    }
}
