/*
 * Authentication-failure StarIO10Exception; the second constructor also assigns errorCode,
 * otherwise None.
 */
package com.starmicronics.stario10

class StarIO10AuthenticationException : StarIO10Exception {
    constructor(message: String) : super(message)
    constructor(message: String, errorCode: StarIO10ErrorCode) : this(message) {
        this.errorCode = errorCode
    }
}
