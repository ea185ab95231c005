/*
 * Returns a folder inside the app's private files directory, creating it and any missing parents
 * first.
 */
package com.starmicronics.stario10.internal.util

import android.content.Context
import java.io.File

internal class AppStorage {
    companion object {
        fun getStorageDirectory(context: Context): File {
            val dir = File(context.filesDir, "com.starmicronics.stario10")
            dir.mkdirs()
            return dir
        }
    }
}
