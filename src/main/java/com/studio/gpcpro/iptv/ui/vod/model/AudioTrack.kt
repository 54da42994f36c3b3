package com.studio.gpcpro.iptv.ui.vod.model

data class AudioTrack(
    val index: Int,
    val groupIndex: Int,
    val trackIndex: Int,
    val language: String,
    val label: String? = null,
    val isSelected: Boolean = false
) {
    // Label first, else the language name; unknown languages show "Áudio N".
    val displayName: String
        get() = label?.takeIf { it.isNotBlank() }
            ?: if (language.isEmpty() || language == "und") "Áudio ${index + 1}"
            else SubtitleTrack.getLanguageDisplayName(language)
}
