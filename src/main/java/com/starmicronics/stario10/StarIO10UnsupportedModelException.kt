/*
 * StarIO10Exception subclass built from a message, with an optional error code set after
 * delegation.
 */
package com.starmicronics.stario10

class StarIO10UnsupportedModelException : StarIO10Exception {

    constructor(message: String): super(message)

    constructor(message: String, errorCode: StarIO10ErrorCode) : this(message) {
        super.errorCode = errorCode
    }
}
