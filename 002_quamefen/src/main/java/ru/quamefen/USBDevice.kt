/*
 * Pairs a device string with its mount point as value data.
 */
package ru.quamefen

data class USBDevice(
    val device: String,
    val mountPoint: String
)
