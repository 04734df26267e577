/*
 * Ends a Compose disposable effect by detaching a lifecycle observer from its owner.
 */
package ru.pelrivex.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class AppRootDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Until it is removed, the owner keeps sending lifecycle events to this observer even
        // after the effect has left composition.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
