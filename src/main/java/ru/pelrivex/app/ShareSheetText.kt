/*
 * Shows a fixed share message as padded, ink-coloured text inside a column.
 */
package ru.pelrivex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelrivex.app.ui.Ink

internal class ShareSheetText(
    private val shareText: String
) {
    /**
     * Declared on ColumnScope, so it can only be invoked with a column scope as receiver, for
     * example inside a Column's content.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            shareText,
            modifier = Modifier.padding(16.dp),
            color = Ink,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
    }
}
