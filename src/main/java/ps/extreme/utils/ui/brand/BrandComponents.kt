/*
 * Branding widgets for Jetpack Compose. Three image wrappers draw drawable resources at a size the
 * caller picks. Two composite layouts, a centered hero block and a gradient bar, stack those
 * wrappers with fixed text. The composites pass only sizes to the wrappers, so each wrapper's own
 * clipping and scaling still apply. AtmosphereBackground paints a layered gradient backdrop and
 * then places the caller's content on top.
 */
package ps.extreme.utils.ui.brand

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ps.extreme.utils.R
import ps.extreme.utils.ui.theme.ExtremeForest
import ps.extreme.utils.ui.theme.ExtremeInk
import ps.extreme.utils.ui.theme.ExtremeMist
import ps.extreme.utils.ui.theme.ExtremeOrange

@Composable
fun ExtremeMark(
    modifier: Modifier = Modifier,
    size: Dp = 56.dp,
) {
    // Fit keeps the drawable's aspect ratio inside the square. The caller's modifier comes before
    // size, so any padding the caller passes sits outside the fixed square.
    Image(
        painter = painterResource(R.drawable.ic_extreme_mark),
        contentDescription = "Sample Labs",
        modifier = modifier.size(size),
        contentScale = ContentScale.Fit,
    )
}

/** شعار الختم من صورة الهوية البصرية */
@Composable
fun ExtremeSeal(
    modifier: Modifier = Modifier,
    size: Dp = 72.dp,
) {
    // Crop fills the whole square and trims the overflow. The clip then rounds that square to 12dp
    // corners; without it, the cropped corners would stay sharp.
    Image(
        painter = painterResource(R.drawable.extreme_seal),
        contentDescription = "شعار مختبرات نموذجية",
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(12.dp)),
        contentScale = ContentScale.Crop,
    )
}

/** شعار كامل (ختم + نص) من الصورة الأصلية */
@Composable
fun ExtremeLockupImage(
    modifier: Modifier = Modifier,
    height: Dp = 56.dp,
) {
    // Width always fills the parent and only the height is fixed. Fit scales the image to
    // whichever bound it reaches first, so on a wide parent the rounded corners sit at the box
    // edge and may not touch the image.
    Image(
        painter = painterResource(R.drawable.extreme_lockup),
        contentDescription = "Sample Labs",
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(10.dp)),
        contentScale = ContentScale.Fit,
    )
}

/** صف العلامة — الاسم الإنجليزي في المنتصف تحت الختم */
@Composable
fun ExtremeBrandHero(
    modifier: Modifier = Modifier,
    lightOnDark: Boolean = true,
) {
    // Only the title and secondary colors follow lightOnDark. With false, for example, the title
    // uses ExtremeInk and the lower lines use ExtremeForest, while the kicker stays orange in both
    // modes.
    val titleColor = if (lightOnDark) Color.White else ExtremeInk
    val subColor = if (lightOnDark) ExtremeMist.copy(alpha = 0.85f) else ExtremeForest
    val kickerColor = ExtremeOrange

    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ExtremeSeal(size = 88.dp)
        Spacer(Modifier.height(16.dp))
        // Centers the mark and its text block as one unit under the 88dp seal. The inner column
        // keeps the three lines start-aligned against the mark.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            ExtremeMark(size = 48.dp)
            Spacer(Modifier.width(14.dp))
            Column(horizontalAlignment = Alignment.Start) {
                Text(
                    text = "Since 2009 · Palestine",
                    color = kickerColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.6.sp,
                )
                Text(
                    text = "SAMPLE",
                    color = titleColor,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.2.sp,
                    lineHeight = 30.sp,
                )
                Text(
                    text = "LABS",
                    color = subColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 2.4.sp,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            text = "مختبرات نموذجية",
            color = subColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
        // Each mode sets its own alpha here: 0.65 on dark and 0.75 on light. Both are fainter than
        // subColor for that mode.
        Text(
            text = "Sample Utils · وكيل الجهاز المؤسسي",
            modifier = Modifier.padding(top = 4.dp),
            color = if (lightOnDark) ExtremeMist.copy(
                alpha = 0.65f
            ) else ExtremeForest.copy(alpha = 0.75f),
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
fun ExtremeAppBarBrand(
    modifier: Modifier = Modifier,
    subtitle: String? = null,
) {
    // Clip comes before background, so the gradient is cut to the 14dp rounded shape. Padding
    // comes last, so it insets the children inside the painted area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(
                Brush.horizontalGradient(
                    listOf(ExtremeForest, ExtremeInk),
                )
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ExtremeSeal(size = 40.dp)
        Spacer(Modifier.width(12.dp))
        ExtremeMark(size = 28.dp)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives this column the width left after the fixed items, which take 40 + 12 +
        // 28 + 10 = 90dp plus 28dp of horizontal padding. A long subtitle therefore wraps here and
        // does not push the icons aside.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(
                text = "SAMPLE LABS",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.8.sp,
            )
            // A null subtitle falls back to the default line, and maxLines caps any subtitle at
            // two lines.
            Text(
                text = subtitle ?: "Sample Utils · Archive",
                color = ExtremeMist.copy(alpha = 0.8f),
                fontSize = 12.sp,
                maxLines = 2,
            )
        }
    }
}

@Composable
fun AtmosphereBackground(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // This function sets no size, so the caller's modifier decides how large the backdrop is. The
    // gradient runs from a literal dark color at the top through the forest and ink theme colors.
    Box(
        modifier = modifier.background(
            Brush.verticalGradient(
                listOf(
                    Color(0xFF15281E),
                    ExtremeForest,
                    ExtremeInk,
                )
            )
        ),
    ) {
        // Box children draw in order, so both glow squares paint over the gradient. Each glow
        // fades from a tinted center to transparent: this one sits at the top end, the next at the
        // bottom start.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(220.dp)
                .background(
                    Brush.radialGradient(
                        listOf(
                            ExtremeOrange.copy(alpha = 0.28f),
                            Color.Transparent,
                        )
                    )
                ),
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .size(180.dp)
                .background(
                    Brush.radialGradient(
                        listOf(
                            Color(0xFF2F5A40).copy(alpha = 0.45f),
                            Color.Transparent,
                        )
                    )
                ),
        )
        // Content is emitted last, so it draws above both glows. As a Box child it stacks at the
        // top start unless it aligns itself.
        content()
    }
}
