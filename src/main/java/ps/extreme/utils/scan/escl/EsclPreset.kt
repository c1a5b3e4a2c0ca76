package ps.extreme.utils.scan.escl

/** User-facing scan preset. */
enum class EsclPreset { Readable, Archive, Balanced, High, Photo, Adf, Custom }
