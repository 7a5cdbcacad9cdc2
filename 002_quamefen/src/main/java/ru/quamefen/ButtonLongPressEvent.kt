/*
 * Marker event with no data, passed to each long-press listener.
 */
package ru.quamefen

class ButtonLongPressEvent
