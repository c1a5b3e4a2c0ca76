/*
 * Holds a fixed catalog of four scan protocol descriptors and derives two platform views from it.
 * Both filtered lists are computed once, when the object is first initialized, and keep the order
 * of ALL. Editing an entry or its flags changes both views with no other code to update. With the
 * current flags, androidActive holds the eSCL and IPP entries, and windowsOnly holds the WIA and
 * TWAIN entries.
 */
package ps.extreme.utils.scan

/** كتالوج البروتوكولات المدعومة. */
object ScanProtocolCatalog {
    /**
     * The order of this list is the order of both derived lists, and each entry's onAndroid and
     * onWindows flags decide where it appears.
     */
    val ALL: List<ScanProtocolInfo> = listOf(
        ScanProtocolInfo(
            ScanProtocolKind.EsclNetwork,
            "eSCL / AirScan / Mopria",
            "eSCL شبكة",
            "ماسحات ومعدات متعددة الوظائف على الشبكة المحلية",
            onAndroid = true,
            onWindows = true,
            coversAr = "HP · Canon · Brother · Epson · Kyocera · Xerox · Ricoh · Lexmark · Sharp · Konica · وغيرها",
        ),
        ScanProtocolInfo(
            ScanProtocolKind.IppScan,
            "IPP / IPPS Scan",
            "IPP مسح",
            "اكتشاف مضيفات IPP ثم المسح عبر eSCL على نفس الجهاز",
            onAndroid = true,
            onWindows = true,
            coversAr = "طابعات/ماسحات مؤسسية تعلن _ipp/_ipps",
        ),
        ScanProtocolInfo(
            ScanProtocolKind.WiaWindows,
            "WIA",
            "WIA (ويندوز)",
            "ماسحات USB ومحلية عبر Windows Image Acquisition",
            onAndroid = false,
            onWindows = true,
            coversAr = "كل الماسحات التي يظهرها ويندوز بعد تثبيت تعريف الشركة",
        ),
        ScanProtocolInfo(
            ScanProtocolKind.TwainWindows,
            "TWAIN",
            "TWAIN (ويندوز)",
            "ماسحات سطح المكتب عبر مكدس TWAIN على ويندوز",
            onAndroid = false,
            onWindows = true,
            coversAr = "أجهزة TWAIN المحلية — عبر وكيل Extreme Utils لويندوز (WIA يغطي أغلب الحالات اليوم)",
        ),
    )

    /**
     * Only onAndroid is checked, so an entry flagged for both platforms lands here and not in
     * windowsOnly.
     */
    val androidActive: List<ScanProtocolInfo> = ALL.filter { it.onAndroid }

    /**
     * An entry flagged for neither platform fails both filters and appears in neither view.
     */
    val windowsOnly: List<ScanProtocolInfo> = ALL.filter { !it.onAndroid && it.onWindows }
}
