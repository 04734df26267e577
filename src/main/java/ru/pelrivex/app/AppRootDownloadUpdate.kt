/*
 * Wraps a request to download a required update as a no-argument function.
 */
package ru.pelrivex.app

internal class AppRootDownloadUpdate(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.downloadRequiredUpdate()
    }
}
