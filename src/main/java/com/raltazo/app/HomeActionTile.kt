package com.raltazo.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Display data and click callback for one action tile. The subtitle defaults to empty and the info
 * message defaults to null.
 */
data class HomeActionTile(
    val title: String,
    val subtitle: String = "",
    val titleInfoMessage: String? = null,
    val icon: ImageVector,
    val accent: Color,
    val onClick: () -> Unit
)
