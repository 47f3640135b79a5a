package com.evlarix.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.ViewModelLazy

/** The launcher activity: hosts [MainShell] over the app's [EvlarixViewModel]. */
class MainActivity : ComponentActivity() {
    val viewModel: EvlarixViewModel by ViewModelLazy(
        EvlarixViewModel::class,
        ViewModelStoreProvider(this),
        DefaultFactoryProvider(this),
        CreationExtrasProvider(null, this),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                MainShell(viewModel)
            }
        }
    }
}
