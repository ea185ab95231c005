/*
 * Input device connection changes, received bytes and communication errors reach overridable no-op
 * hooks.
 */
package com.starmicronics.stario10

abstract class InputDeviceDelegate {

    open fun onConnected() {

    }

    open fun onDisconnected() {

    }

    open fun onDataReceived(data: List<Byte>) {

    }

    open fun onCommunicationError(e: StarIO10Exception) {

    }

}
