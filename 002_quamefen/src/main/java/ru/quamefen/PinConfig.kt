package ru.quamefen

/**
 * Номера GPIO пинов
 */
object PinConfig {
    // Светодиоды
    const val GREEN_LED = 17
    const val YELLOW_LED = 27
    const val RED_LED = 22
    /**
     * The button pin must differ from all three LED pins.
     */
    const val BUTTON = 24
}
