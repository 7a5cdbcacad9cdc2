/*
 * Immutable scan outcome: infection flag, infected files, virus name map, exit code, optional
 * error.
 */
package ru.quamefen

data class ScanResult(
    val isInfected: Boolean,
    val infectedFiles: List<String>,
    val virusNames: Map<String, String>,
    val exitCode: Int,
    val error: String? = null
)
