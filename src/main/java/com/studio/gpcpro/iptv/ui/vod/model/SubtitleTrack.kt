package com.studio.gpcpro.iptv.ui.vod.model

data class SubtitleTrack(
    val index: Int,           // Índice global
    val groupIndex: Int,      // Índice do grupo de tracks
    val trackIndex: Int,      // Índice dentro do grupo
    val language: String,     // Código do idioma (pt, en, es, etc.)
    val label: String? = null, // Label personalizado (opcional)
    val isForced: Boolean = false, // Legendas forçadas
    val isDefault: Boolean = false, // Track padrão
    val isOff: Boolean = false, // Opção "Desligadas"
    val isSelected: Boolean = false // Track selecionada no player
) {

    // Nome para exibição no menu
    fun getDisplayName(): String {
        // isOff is checked first, so the off option always shows "Desligadas". A non-null label is
        // shown as given, even when it is empty.
        return when {
            isOff -> "Desligadas"
            label != null -> label // Usar label customizado se disponível
            else -> getLanguageDisplayName(language) // Fallback para código do idioma
        }
    }

    companion object {

        fun createOffOption(): SubtitleTrack {
            // All indices are -1 here. Display relies on isOff, not on these values.
            return SubtitleTrack(
                index = -1,
                groupIndex = -1,
                trackIndex = -1,
                language = "",
                label = "Desligadas",
                isOff = true
            )
        }

        // ✅ MAPEAR CÓDIGOS DE IDIOMA PARA NOMES LEGÍVEIS
        fun getLanguageDisplayName(languageCode: String): String {
            val code = languageCode.lowercase()
            // Matching ignores case and uses the first two letters: "pt-BR" gives Português and
            // "eng" gives English. "und" is compared whole, since "un" would not match. An unknown
            // code returns the full original uppercased, so "nl" gives "NL".
            return when (if (code == "und") code else code.take(2)) {
                "pt" -> "Português"
                "en" -> "English"
                "es" -> "Español"
                "fr" -> "Français"
                "de" -> "Deutsch"
                "it" -> "Italiano"
                "ru" -> "Русский"
                "ja" -> "日本語"
                "ko" -> "한국어"
                "zh" -> "中文"
                "ar" -> "العربية"
                "hi" -> "हिन्दी"
                "und" -> "Legenda"
                "" -> "Legenda"
                else -> languageCode.uppercase()
            }
        }
    }
}
