package com.evlarix.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import com.evlarix.android.audio.BtPttSession
import kotlinx.coroutines.launch

/** The launcher activity: hosts [MainShell] over the app's [EvlarixViewModel]. */
class MainActivity : ComponentActivity() {
    val viewModel: EvlarixViewModel by ViewModelLazy(
        EvlarixViewModel::class,
        ViewModelStoreProvider(this),
        DefaultFactoryProvider(this),
        CreationExtrasProvider(null, this),
    )

    /** A headset's push-to-talk button; [BtPttArming] arms it. */
    internal val btPttSession by lazy {
        BtPttSession(this, onStart = { viewModel.startRecording() }, onStop = { viewModel.stopRecordingAndSend() })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                MainShell(viewModel)
            }
        }
        lifecycleScope.launch { collectUiState(this@MainActivity) }
    }

    override fun onStart() {
        super.onStart()
        viewModel.setAppInForeground(true)
    }

    override fun onStop() {
        // A rotation keeps the app in front; a finishing activity takes its view model, and the connection, with it.
        if (!isChangingConfigurations && !isFinishing) viewModel.setAppInForeground(false)
        super.onStop()
    }

    override fun onDestroy() {
        btPttSession.release()
        super.onDestroy()
    }
}
