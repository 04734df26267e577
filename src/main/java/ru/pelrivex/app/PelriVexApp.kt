package ru.pelrivex.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.pelrivex.app.model.AuthStatus
import ru.pelrivex.app.ui.Coral
import ru.pelrivex.app.ui.Ink
import ru.pelrivex.app.ui.Muted
import ru.pelrivex.app.ui.Paper
import ru.pelrivex.app.ui.PelriVexTheme

/** The whole UI: update, splash, sign-in, pending or main screen, as the state says. */
@Composable
fun PelriVexApp() {
    val viewModel: MainViewModel = viewModel()
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> viewModel.handleAppForegrounded()
                Lifecycle.Event.ON_STOP -> viewModel.handleAppBackgrounded()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        AppRootDisposable(lifecycleOwner, observer)
    }
    val microphoneGranted = {
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }
    LaunchedEffect(Unit) { viewModel.setMicrophoneReady(microphoneGranted()) }
    val microphonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        viewModel.setMicrophoneReady(granted)
        if (granted) viewModel.handlePrimaryAction()
    }
    PelriVexTheme(state.themeMode) {
        Surface(Modifier.fillMaxSize(), color = Paper) {
            when {
                state.updateRequired -> MessageScreen(
                    R.string.update_required_title, R.string.update_required_message, R.string.download_update,
                    AppRootDownloadUpdate(viewModel),
                )
                state.authStatus == AuthStatus.CHECKING -> MessageScreen(R.string.app_name, R.string.splash_tagline)
                state.authStatus == AuthStatus.SIGNED_OUT -> AuthScreen(state, viewModel)
                state.authStatus == AuthStatus.PENDING -> MessageScreen(
                    R.string.request_received, R.string.pending_message, R.string.back_to_login,
                    PendingBackToLoginAction(viewModel),
                )
                else -> MainScreen(state, viewModel) {
                    if (microphoneGranted()) viewModel.handlePrimaryAction()
                    else microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
                }
            }
        }
    }
}

/** The logo, a title, a message and an optional button: the update, splash and pending screens. */
@Composable
private fun MessageScreen(title: Int, message: Int, button: Int? = null, onClick: () -> Unit = {}) {
    Column(
        Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(R.drawable.ic_launcher_foreground), null, Modifier.size(96.dp))
        Text(stringResource(title), Modifier.padding(top = 16.dp), color = Ink, fontSize = 28.sp, fontWeight = FontWeight.Black)
        Text(stringResource(message), Modifier.padding(top = 8.dp), color = Muted, textAlign = TextAlign.Center)
        if (button != null) {
            Button(
                onClick = onClick,
                modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Coral),
            ) { Text(stringResource(button), fontWeight = FontWeight.Black) }
        }
    }
}
