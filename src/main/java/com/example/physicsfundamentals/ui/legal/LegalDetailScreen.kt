package com.example.physicsfundamentals.ui.legal

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.physicsfundamentals.data.model.WPPost
import com.example.physicsfundamentals.theme.LocalAppThemeColors
import com.example.physicsfundamentals.ui.SharedViewModel
import com.example.physicsfundamentals.ui.common.NativeHtmlRenderer
import com.example.physicsfundamentals.ui.common.WebLinkInterceptor

/**
 * A site page by slug (privacy, terms, about...). The repository answers with its built-in
 * privacy and terms text when the site fails. Links inside the page open posts, other legal
 * pages or labs through WebLinkInterceptor.
 */
@Composable
fun LegalDetailScreen(
    slug: String,
    title: String,
    model: SharedViewModel,
    onBack: () -> Unit,
    onOpenLegal: (String, String) -> Unit,
    onOpenBlog: (Int) -> Unit,
    onOpenWebView: (String, String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val themeColors = LocalAppThemeColors.current
    val textSizeMultiplier by model.textSizeMultiplier.collectAsState()
    var page by remember(slug) { mutableStateOf<WPPost?>(null) }
    var isLoading by remember(slug) { mutableStateOf(true) }
    var reloadCount by remember(slug) { mutableIntStateOf(0) }
    var showMenu by remember { mutableStateOf(false) }

    // Loads on open and on every refresh; a failed refresh keeps the page already shown
    LaunchedEffect(slug, reloadCount) {
        isLoading = true
        val fetched: WPPost? = try { model.getPageBySlug(slug) } catch (e: Exception) { null }
        if (fetched != null) page = fetched
        isLoading = false
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = emptyContent,
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
                actions = {
                    IconButton(onClick = { reloadCount++ }, content = refreshIcon)
                    Box {
                        IconButton(onClick = { showMenu = true }, content = fontSizeIcon)
                        DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                            listOf("Small" to 0.875f, "Normal" to 1.0f, "Large" to 1.25f, "Extra Large" to 1.5f).forEach { (label, multiplier) ->
                                val isSelected = kotlin.math.abs(textSizeMultiplier - multiplier) < 0.01f
                                DropdownMenuItem(
                                    text = { Text(label, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal) },
                                    onClick = { model.setTextSizeMultiplier(multiplier); showMenu = false }
                                )
                            }
                        }
                    }
                    IconButton(onClick = {
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, title)
                            putExtra(Intent.EXTRA_TEXT, listOf(title, page?.link.orEmpty()).filter { it.isNotBlank() }.joinToString("\n"))
                        }
                        context.startActivity(Intent.createChooser(send, "Share"))
                    }, content = shareIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        val current = page
        Column(Modifier.fillMaxSize().padding(innerPadding)) {
            if (isLoading && current != null) {
                LinearProgressIndicator(Modifier.fillMaxWidth().height(3.dp))
            }
            when {
                current != null -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp)
                ) {
                    Text(title, color = themeColors.headingColor, fontSize = (24 * textSizeMultiplier).sp,
                        fontWeight = FontWeight.Bold, lineHeight = (32 * textSizeMultiplier).sp)
                    Spacer(Modifier.height(16.dp))
                    NativeHtmlRenderer(
                        html = current.content?.rendered.orEmpty(),
                        textSizeMultiplier = textSizeMultiplier,
                        modifier = Modifier.fillMaxWidth(),
                        onLinkClick = { url -> WebLinkInterceptor.handleUrl(url, onOpenBlog, onOpenLegal, onOpenWebView) }
                    )
                    Spacer(Modifier.height(32.dp))
                }
                isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                }
                else -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Unable to load this page", color = MaterialTheme.colorScheme.onBackground, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = { reloadCount++ }) { Text("Retry") }
                }
            }
        }
    }
}
