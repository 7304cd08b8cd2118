package com.rensario.shengyu

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.rensario.shengyu.data.MusicRepository
import com.rensario.shengyu.ui.theme.LgPalette
import com.rensario.shengyu.ui.theme.LuguangTheme
import com.rensario.shengyu.ui.theme.resolveDarkTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val context = LocalContext.current
            // remember keeps one repository for the life of this composition instead of calling
            // get on every recomposition.
            val repository = remember { MusicRepository.get(context) }
            val uiScale by repository.uiScale.collectAsStateWithLifecycle()
            val themeMode by repository.themeMode.collectAsStateWithLifecycle()
            // Read outside the provider so the scale applies to the system density once, not on
            // top of an already scaled value. Example: 2.75 with uiScale 1.2 gives 3.3.
            val baseDensity = LocalDensity.current
            val dark = resolveDarkTheme(themeMode)
            // Scale the whole UI by the user's chosen factor while keeping the system font scale
            CompositionLocalProvider(
                LocalDensity provides Density(baseDensity.density * uiScale, baseDensity.fontScale)
            ) {
                // Placed inside the provider so the theme and all content measure with the scaled
                // density.
                LuguangTheme(darkTheme = dark) {
                    Surface(Modifier.fillMaxSize(), color = LgPalette.bg) {
                        LuguangContent(repository)
                    }
                }
            }
        }
    }
}
