package com.starmicronics.stario10

/**
 * An Exception raised by the library.
 *
 * @constructor
 * Creates an exception with an [message].
 */
open class StarIO10Exception : Exception {
    constructor(message: String) : super(message)
    /**
     * Delegates to the one-argument constructor, so errorCode starts as None before being
     * overwritten.
     */
    constructor(message: String, errorCode: StarIO10ErrorCode) : this(message) {
        this.errorCode = errorCode
    }

    /**
     * The error code representing the exception raised by StarIO10.
     */
    var errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None
        internal set

    override fun toString(): String {
        // For example "...StarIO10Exception: msg errorCode: None" when no code was given.
        return String.format("%s errorCode: %s", super.toString(), errorCode.name)
    }
}
