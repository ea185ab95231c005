package com.starmicronics.stario10.internal.starxpandcommand

/**
 * Result of parsing a command.
 *
 * @property command String of Star Command.
 * @property errorType Type of error. `-1` is no error.
 * @property errorCode Error code for error recovery as users.
 * @property errorMessageId Error message ID.
 */
internal class a(
    val command: String,
    val errorType: Int,
    val errorCode: Int,
    val errorMessageId: Int
)
