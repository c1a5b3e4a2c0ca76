/*
 * Selects where pages come from; Auto is the default in EsclScanOptions.
 */
package ps.extreme.utils.scan.escl

enum class EsclSourceMode {
    Auto,
    Feeder,
    Platen
}
