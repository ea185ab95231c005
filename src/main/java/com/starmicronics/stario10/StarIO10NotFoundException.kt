/*
 * StarIO10Exception subclass built from a message, optionally tagged with an error code.
 */
package com.starmicronics.stario10

class StarIO10NotFoundException : StarIO10Exception {

    constructor(message: String): super(message)

    constructor(message: String, errorCode: StarIO10ErrorCode) : this(message) {
        super.errorCode = errorCode
    }

}
