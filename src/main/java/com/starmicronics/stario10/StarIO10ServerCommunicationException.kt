/*
 * StarIO10Exception subclass whose second constructor delegates to the first, then sets the
 * inherited error code.
 */
package com.starmicronics.stario10

class StarIO10ServerCommunicationException : StarIO10Exception {

    constructor(message: String): super(message)

    constructor(message: String, errorCode: StarIO10ErrorCode) : this(message) {
        super.errorCode = errorCode
    }
}
