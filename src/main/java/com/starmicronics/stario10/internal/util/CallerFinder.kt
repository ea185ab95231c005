package com.starmicronics.stario10.internal.util

class CallerFinder {
    companion object {
        /**
         * Returns the first stack frame that follows the frames of the given class, i.e. its caller.
         */
        fun findCallerFrame(fullyQualifiedClassName: String): StackTraceElement? {
            // Frames run from the innermost call outward, so the first frame after the matching
            // run is the caller.
            val stackTrace = Thread.currentThread().stackTrace
            var previousFrameIsTargetMethod = false

            for (it in stackTrace) {
                // A prefix match also covers nested classes, for example "Name$Companion".
                if (it.className.startsWith(fullyQualifiedClassName)) {
                    previousFrameIsTargetMethod = true
                } else if (previousFrameIsTargetMethod) {
                    return it
                }
            }

            // Null when the class never appears or its frames end the stack.
            return null
        }
    }
}
