package com.zalberix.player.data

/** Configuração ativa do ecrã. */
data class PlayerConfig(
    val deviceId: Long,
    val playlistId: Long?,
    /** Versão da configuração. */
    val configVersion: Long,
    val items: List<ConfigItem>,
    val zones: List<ConfigZone> = emptyList(),
    val campaignId: Long? = null,
    val campaignName: String? = null,
    /** Plano offline de campanhas. */
    val plan: OfflinePlan? = null,
    /** Zonas para retrato. Vazias = usam-se as de [zonesOrDefault]. */
    val portraitZones: List<ConfigZone> = emptyList(),
    val orientation: String = "AUTO",
) {
    /** A mesma configuração sem o plano offline. */
    fun forScreen(): PlayerConfig = if (plan == null) this else copy(plan = null)

    /**
     * Portrait uses the landscape zones whenever portraitZones is empty. Landscape never reads
     * portraitZones.
     */
    fun zonesFor(portrait: Boolean): List<ConfigZone> =
        if (portrait && portraitZones.isNotEmpty()) portraitZones else zonesOrDefault()

    /** `items` planos são fallback quando não há zonas. */
    fun zonesOrDefault(): List<ConfigZone> =
        if (zones.isEmpty()) {
            // The synthesized zone wraps the flat items. When items is empty it is still one empty
            // zone, so this never returns an empty list.
            listOf(ConfigZone(0L, "Principal", 0, 0, 100, 100, true, items))
        } else {
            zones
        }

    /** Todos os slides (legado + zonas + zonas retrato, sem duplicados). */
    fun allItems(): List<ConfigItem> =
        (items + zones.flatMap { it.items } + portraitZones.flatMap { it.items })
            .distinctBy { it.mediaId }

    /** Tudo o que pode tocar: grelha + plano, sem duplicados. */
    fun retainable(): List<ConfigItem> =
        (allItems() + (plan?.allItems() ?: emptyList())).distinctBy { it.mediaId }

    /**
     * Only legacy items and landscape zones count. Content held only in portraitZones or the plan
     * reports false.
     */
    fun hasContent(): Boolean =
        if (items.isEmpty()) zones.any { it.items.isNotEmpty() } else true
}
