package ru.pelrivex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.pelrivex.app.ui.Ink
import ru.pelrivex.app.ui.Muted

/** Shared composable content used by the screens in MainActivity. */
object MainActivityComposableSingletons {
    /**
     * Each slot is held in a val so every recomposition passes the same lambda instance, which
     * lets Compose skip unchanged slot content. Colours come from Ink or Muted at
     * composition time rather than being captured here, so they follow whatever those calls return
     * when drawn.
     */
    internal val logoutIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Logout, stringResource(R.string.logout), tint = Ink)
    }

    /**
     * RowScope receivers mark content meant for row-based slots. The same text style is shared by
     * presetsTabLabel, settingsTabLabel, showQrLabel, closeLabel and doneLabel, so change them
     * together to keep labels consistent.
     */
    internal val subtitlesTabLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.tabs_tab_subs),
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * A fixed 6dp circle filled with Tokens.Green. It has no content description, so screen
     * readers skip it.
     */
    internal val greenDot: @Composable () -> Unit = {
        Box(
            Modifier
                .size(6.dp)
                .background(Tokens.Green, CircleShape),
        )
    }

    /**
     * The label is limited to one line so a longer translation is cut off instead of wrapping and
     * growing its container.
     */
    internal val playLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.shell_play),
            fontWeight = FontWeight.Black,
            maxLines = 1,
        )
    }

    /**
     * gridIcon and expandedIcon use Muted rather than Ink, so these view toggles draw in the
     * secondary tint.
     */
    internal val gridIcon: @Composable () -> Unit = {
        Icon(Icons.Default.GridView, stringResource(R.string.grid), tint = Muted)
    }

    internal val expandedIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ViewAgenda, stringResource(R.string.expanded), tint = Muted)
    }

    /**
     * A monospace font keeps this label's character width fixed.
     */
    internal val collapsedLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.collapsed),
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val presetsTabLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.tabs_tab_presets),
            fontWeight = FontWeight.Bold,
        )
    }

    internal val settingsTabLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.tabs_tab_settings),
            fontWeight = FontWeight.Bold,
        )
    }

    internal val showQrLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.phone_pair_show_qr),
            fontWeight = FontWeight.Bold,
        )
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.close),
            fontWeight = FontWeight.Bold,
        )
    }

    internal val shareIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Share, stringResource(R.string.share), tint = Ink)
    }

    internal val settingsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Settings, stringResource(R.string.settings), tint = Ink)
    }

    /**
     * The icon is sized at 21dp here, so its size does not depend on the slot that hosts it.
     */
    internal val swapEarsIcon: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_swap_arrows),
            contentDescription = stringResource(R.string.swap_ears),
            modifier = Modifier.size(21.dp),
            tint = Ink,
        )
    }

    internal val savePasswordLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.save_password),
            fontWeight = FontWeight.Black,
        )
    }

    /**
     * The icon's content description is null because the Text beside it already names the action.
     * The 8dp end padding separates the icon from the text.
     */
    internal val changePasswordLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Lock, null, Modifier.padding(end = 8.dp))
        Text(
            text = stringResource(R.string.change_password),
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Like changePasswordLabel, a decorative icon followed by the label. This one uses the same
     * logout string as logoutIcon.
     */
    internal val logoutLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Person, null, Modifier.padding(end = 8.dp))
        Text(
            text = stringResource(R.string.logout),
            fontWeight = FontWeight.Bold,
        )
    }

    internal val addIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, stringResource(R.string.btn_add), tint = Ink)
    }

    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.btn_done),
            fontWeight = FontWeight.Bold,
        )
    }
}
