// Stand-in for androidx.tv:tv-material, which Maven Central does not serve: the two members the app
// calls (MaterialTheme.typography, Text), handed on to Compose Material 3.
package androidx.tv.material3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

object MaterialTheme {
    val typography: androidx.compose.material3.Typography
        @Composable @ReadOnlyComposable get() = androidx.compose.material3.MaterialTheme.typography
}

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = androidx.compose.material3.LocalTextStyle.current,
) = androidx.compose.material3.Text(text, modifier = modifier, color = color, style = style)
