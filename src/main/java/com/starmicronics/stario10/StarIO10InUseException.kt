/*
 * In-use StarIO10Exception; the second constructor additionally assigns errorCode, otherwise
 * staying None.
 */
package com.starmicronics.stario10

class StarIO10InUseException : StarIO10Exception {
    constructor(message: String) : super(message)
    constructor(message: String, errorCode: StarIO10ErrorCode) : this(message) {
        this.errorCode = errorCode
    }
}
