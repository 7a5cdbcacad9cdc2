/*
 * Lists seven system states, from IDLE through SAMBA, as plain constants.
 */
package ru.quamefen

/**
 * Состояния системы.
 */
enum class SystemState {
    IDLE,
    SCANNING,
    CLEAN,
    INFECTED,
    ERROR,
    INIT,
    SAMBA
}
