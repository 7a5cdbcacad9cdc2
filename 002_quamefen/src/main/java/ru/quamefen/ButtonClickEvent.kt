/*
 * Marker event with no data, passed to every registered click listener.
 */
package ru.quamefen

class ButtonClickEvent
