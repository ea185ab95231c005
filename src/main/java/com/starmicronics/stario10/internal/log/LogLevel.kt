/*
 * Logging severity levels for the SDK's internal logger; only Info exists.
 */
package com.starmicronics.stario10.internal.log

enum class LogLevel {
    Info;
}
