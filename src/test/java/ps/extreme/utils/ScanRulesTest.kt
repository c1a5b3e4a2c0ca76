/*
 * Checks scanning rules that need no scanner. These cover how a paper size becomes a region for an
 * orientation and bed limits, which sizes each source offers, and which source each preset picks.
 * They also cover how saved profiles and the scanner registry clamp, replace and cap entries; both
 * are built on the Robolectric application context.
 */
package ps.extreme.utils

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ps.extreme.utils.scan.escl.EsclCapabilities
import ps.extreme.utils.scan.escl.EsclDevice
import ps.extreme.utils.scan.escl.EsclOrientation
import ps.extreme.utils.scan.escl.EsclPaperCatalog
import ps.extreme.utils.scan.escl.EsclPaperSize
import ps.extreme.utils.scan.escl.EsclPreset
import ps.extreme.utils.scan.escl.EsclScanOptions
import ps.extreme.utils.scan.escl.EsclSourceMode
import ps.extreme.utils.scan.escl.ScannerRegistry
import ps.extreme.utils.scan.escl.UserScanProfiles

@RunWith(AndroidJUnit4::class)
class ScanRulesTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun paperRegionsTurnThenClampAndRefuseTinyOrAutoRegions() {
        assertEquals(2480 to 3508, EsclPaperSize.A4.region(EsclOrientation.Portrait, null, null))
        // Landscape turns A4 into 3508 by 2480. The width limit of 2550 then clamps the width,
        // while 2480 already fits under the height limit of 3508.
        assertEquals(2550 to 2480, EsclPaperSize.A4.region(EsclOrientation.Landscape, 2550, 3508))
        assertNull(EsclPaperSize.Auto.region(EsclOrientation.Auto, null, null))
        // Clamping the 2480 width to a limit of 90 leaves a region too small to use, so no region
        // is given.
        assertNull(EsclPaperSize.A4.region(EsclOrientation.Portrait, 90, null))
    }

    @Test
    fun supportedSizesFollowTheSourceBedAndOrientation() {
        val caps = EsclCapabilities(maxWidth300ths = 2550, maxHeight300ths = 3508, adfMaxWidth300ths = 2550, adfMaxHeight300ths = 4200)
        // With no capabilities the catalog returns FALLBACK, whatever the source and orientation.
        assertEquals(EsclPaperSize.FALLBACK, EsclPaperCatalog.supportedFor(null, EsclSourceMode.Auto, EsclOrientation.Auto))
        val platen = EsclPaperCatalog.supportedFor(caps, EsclSourceMode.Platen, EsclOrientation.Portrait)
        assertEquals(EsclPaperSize.Auto, platen.first())
        assertTrue(EsclPaperSize.A4 in platen && EsclPaperSize.Legal !in platen)
        // Legal is 2550 by 4200, which fits the feeder's 4200 height but not the platen's 3508.
        assertTrue(EsclPaperSize.Legal in EsclPaperCatalog.supportedFor(caps, EsclSourceMode.Feeder, EsclOrientation.Portrait))
        // Landscape A4 is 3508 wide, over the platen width of 2550, so A4 drops out.
        assertFalse(EsclPaperSize.A4 in EsclPaperCatalog.supportedFor(caps, EsclSourceMode.Platen, EsclOrientation.Landscape))
        val tiny = EsclCapabilities(maxWidth300ths = 300, maxHeight300ths = 300)
        // A 300 by 300 bed fits no listed size, and the catalog then returns FALLBACK.
        assertEquals(EsclPaperSize.FALLBACK, EsclPaperCatalog.supportedFor(tiny, EsclSourceMode.Platen, EsclOrientation.Auto))
    }

    @Test
    fun presetsPickTheirSource() {
        assertEquals(EsclSourceMode.Platen, EsclScanOptions.fromPreset(EsclPreset.Photo).sourceMode)
        assertEquals(EsclSourceMode.Feeder, EsclScanOptions.fromPreset(EsclPreset.Adf).sourceMode)
        assertEquals(EsclScanOptions(preset = EsclPreset.Custom), EsclScanOptions.fromPreset(EsclPreset.Custom))
    }

    @Test
    fun profilesRoundTripClampedAsCustomAndKeepTwentyFour() {
        val profiles = UserScanProfiles(context)
        val saved = profiles.save("أرشيف", EsclScanOptions(dpi = 1200, jpegQuality = 10, preset = EsclPreset.High))
        val read = profiles.list().single()
        // The saved 1200 dpi and quality 10 come back as 600 and 40, and the preset reads as
        // Custom rather than High.
        assertEquals(EsclScanOptions(dpi = 600, jpegQuality = 40, preset = EsclPreset.Custom), read.options)
        // Passing the saved id replaces that profile, so the list still holds one entry, now under
        // the new name.
        profiles.save("أرشيف محدّث", read.options, existingId = saved.id)
        assertEquals(listOf("أرشيف محدّث"), profiles.list().map { it.name })
        repeat(30) { profiles.save("p$it", EsclScanOptions()) }
        assertEquals(24, profiles.list().size)
    }

    @Test
    fun theRegistryKeepsADefaultAndFortyDevices() {
        val registry = ScannerRegistry(context)
        val first = EsclDevice("a", "10.0.0.1")
        val second = EsclDevice("b", "10.0.0.2")
        registry.save(first)
        registry.save(second)
        // The first device saved becomes the default. Removing the chosen default, second, hands
        // the default back to first.
        assertEquals(first, registry.defaultDevice())
        registry.setDefault(second)
        registry.remove(second)
        assertEquals(first, registry.defaultDevice())
        repeat(40) { registry.save(EsclDevice("d$it", "10.0.1.$it")) }
        // Forty more devices fill the list to 40 and push out first; the default is then d39, the
        // last one saved.
        assertEquals(40, registry.list().size)
        assertFalse(first in registry.list())
        assertEquals(EsclDevice("d39", "10.0.1.39"), registry.defaultDevice())
    }
}
