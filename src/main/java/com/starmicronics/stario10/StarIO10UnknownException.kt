/*
 * StarIO10Exception subclass taking a message and, optionally, an error code assigned after
 * construction.
 */
package com.starmicronics.stario10

class StarIO10UnknownException : StarIO10Exception {

    constructor(message: String): super(message)

    constructor(message: String, errorCode: StarIO10ErrorCode) : this(message) {
        super.errorCode = errorCode
    }
}
