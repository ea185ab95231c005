/*
 * Turns a numeric error triple into a thrown StarIO10Exception subclass. errorTypeId picks the
 * class, errorMessageId is resolved to text through StarIO10ErrorMessage.findMessage, and
 * errorCode is converted through StarIO10ErrorCode.getStarIO10ErrorCode. The exception is logged
 * at Info level and then thrown, so throwError never returns normally.
 */
package com.starmicronics.stario10.internal

import com.starmicronics.stario10.StarIO10ArgumentException
import com.starmicronics.stario10.StarIO10AuthenticationException
import com.starmicronics.stario10.StarIO10BadResponseException
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10InUseException
import com.starmicronics.stario10.StarIO10InvalidOperationException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.StarIO10ServerCommunicationException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarIO10UnprintableException
import com.starmicronics.stario10.StarIO10UnsupportedModelException
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger

class ExceptionFactory {
    companion object ErrorThrower {
        @Throws
        fun throwError(errorTypeId: Int, errorCode: Int, errorMessageId: Int) {
            // Ids 1 to 9, 11 and 12 each select one class; every other id, including 0, 10 and
            // negatives, falls through to StarIO10UnknownException.
            val exceptionClass =
                when (errorTypeId) {
                    1 -> StarIO10ArgumentException::class.java
                    2 -> StarIO10BadResponseException::class.java
                    3 -> StarIO10CommunicationException::class.java
                    4 -> StarIO10IllegalHostDeviceStateException::class.java
                    5 -> StarIO10InUseException::class.java
                    6 -> StarIO10InvalidOperationException::class.java
                    7 -> StarIO10NotFoundException::class.java
                    8 -> StarIO10UnprintableException::class.java
                    9 -> StarIO10UnsupportedModelException::class.java
                    11 -> StarIO10AuthenticationException::class.java
                    12 -> StarIO10ServerCommunicationException::class.java
                    else -> StarIO10UnknownException::class.java
                }
            // The constructor is found by reflection, so every selectable class must declare one
            // with exactly two parameters that accept the message and then the error code object;
            // if none has two, first throws NoSuchElementException instead of a StarIO10Exception.
            val constructor = exceptionClass.declaredConstructors
                .first { it.parameterTypes.size == 2 }
            val message = StarIO10ErrorMessage.findMessage(errorMessageId)
            val errorCodeObj = StarIO10ErrorCode.getStarIO10ErrorCode(errorCode)
            val exception = constructor.newInstance(message, errorCodeObj) as StarIO10Exception
            // Formatting is wrapped in a lambda and handed to logLazy rather than computed here.
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }
}
