/*
 * Shows the stored policy from an AgentSnapshot as read-only cards, built from ScreenColumn,
 * SectionCard and InfoRow. With no policy only one message appears. Optional policy sections
 * become null row values, which InfoRow shows as a dash, so each row stays on screen.
 */
package ps.extreme.utils.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ps.extreme.utils.data.model.AgentSnapshot

@Composable
fun PolicyDetailScreen(
    snapshot: AgentSnapshot,
    onBack: () -> Unit,
) {
    ScreenColumn(title = "السياسة", onBack = onBack) {
        val policy = snapshot.policy
        if (policy == null) {
            Text("لا توجد سياسة محفوظة على الجهاز — زامن مع المنصة")
            // The labelled return leaves only the content lambda, so the title and back row of
            // ScreenColumn stay visible while every card below is skipped.
            return@ScreenColumn
        }
        SectionCard("السياسة العامة") {
            InfoRow("الإصدار", policy.policyVersion.toString())
            InfoRow("تاريخ الإصدار", policy.issuedAt)
            InfoRow("وضع التطبيق", policy.enforcement)
            InfoRow("المستوى", policy.tier)
            InfoRow("فاصل النبض", "${policy.heartbeatSeconds} ث")
        }
        SectionCard("العلامة المائية") {
            val watermark = policy.desktopWatermark
            if (watermark == null) {
                Text("غير محددة")
            } else {
                InfoRow("مفعّلة", yesNo(watermark.enabled))
                Text(watermark.template)
                InfoRow("الشفافية", watermark.opacity.toString())
                InfoRow("حجم الخط", watermark.fontSize.toString())
                InfoRow("متكررة", yesNo(watermark.tiled))
                InfoRow("التحديث", "${watermark.refreshSeconds} ث")
                // A null qr makes the whole value null and InfoRow shows its dash; otherwise the
                // enabled flag and pixel size are joined with a middle dot.
                InfoRow("رمز QR", watermark.qr?.let { "${yesNo(it.enabled)} · ${it.sizePx} px" })
            }
        }
        SectionCard("التدقيق والتنبيهات") {
            InfoRow(
                "تدقيق لقطات الشاشة",
                policy.screenshotAudit?.let { "${yesNo(it.enabled)} · تنبيه ${yesNo(it.notifyUser)} · منع ${yesNo(it.block)}" },
            )
            InfoRow("تدقيق الحافظة", policy.clipboardAudit?.let { "${yesNo(it.enabled)} · منع ${yesNo(it.block)}" })
            InfoRow("تحذير الوسائط القابلة للإزالة", policy.removableMediaWarn?.let { yesNo(it.enabled) })
            InfoRow("رفع سجل التدقيق", policy.auditUpload?.let { yesNo(it.enabled) })
            InfoRow("فتح الإعدادات من السحابة", policy.agentMobile?.let { yesNo(it.settingsUnlocked) })
        }
        // The notice card appears only when noticeAr is non-null; unlike the rows above, nothing
        // takes its place when it is absent.
        policy.noticeAr?.let { notice -> SectionCard("تنبيه المنصة") { Text(notice) } }
    }
}
