package com.starmicronics.stario10

/**
 * A singleton class that manages the diagnostic information.
 */
class StarIO10DiagInfoUpload {

    companion object {
        /**
         * The flag lives in the companion, so every instance shares one setting.
         */
        internal var isLogCollectAndUploadEnabled = true

        @Volatile
        private var instance: StarIO10DiagInfoUpload? = null

        /**
         * Get an instance of [StarIO10DiagInfoUpload].
         */
        fun getInstance(): StarIO10DiagInfoUpload {
            // Double-checked locking: the second null check inside synchronized stops two threads
            // both creating an instance.
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = StarIO10DiagInfoUpload()
                    }
                }
            }

            return instance!!
        }
    }

    /**
     * The boolean value indicating whether to enable the diagnostic information uploading or not.
     *
     * The default value is true.
     */
    var isEnabled: Boolean
        get() = StarIO10DiagInfoUpload.isLogCollectAndUploadEnabled
        set(value) {
            // Writes the shared companion flag, not per-instance state.
            StarIO10DiagInfoUpload.isLogCollectAndUploadEnabled = value
        }
}
