package ps.extreme.utils.scan

/** بروتوكولات المسح المدعومة. */
enum class ScanProtocolKind {
    /**
     * Each value currently has exactly one ScanProtocolCatalog.ALL entry; a new one needs its own.
     */
    EsclNetwork,    // eSCL / AirScan / Mopria
    IppScan,        // IPP / IPPS → اكتشاف ثم eSCL
    WiaWindows,     // ويندوز
    TwainWindows,   // ويندوز
}
