package com.dalnerel.quoteofday.card

import com.dalnerel.quoteofday.designsystem.HomeFamily
import com.dalnerel.quoteofday.widget.WidgetDataStore.SizeAppearance

/**
 * The whole appearance model as one immutable value: a scope, a global
 * typography copy and one stored slot per family.
 *
 *  - **Resolve** — [resolved]: without Plus → defaults. PER_SIZE → the slot.
 *    GLOBAL → the global typography with ink + theme taken from the slot.
 *  - **Edit** — [written]: typography fields write the global copy in GLOBAL
 *    scope; everything else writes the family's own slot.
 *  - **Mode switch** — [withScope]: GLOBAL→PER_SIZE seeds slots without their
 *    own typography from the global copy; PER_SIZE→GLOBAL seeds the global copy
 *    from the open family's slot.
 */
data class AppearanceProfile(
    val scope: AppearanceScope = AppearanceScope.GLOBAL,
    /** Stored GLOBAL typography copy. */
    val global: SizeAppearance = SizeAppearance(),
    /** One stored slot per family, full appearance. A family without an entry resolves to defaults. */
    val slots: Map<HomeFamily, SizeAppearance> = emptyMap(),
    /** Families whose slot holds its own typography. */
    val typographyFamilies: Set<HomeFamily> = emptySet(),
) {
    /**
     * A missing entry returns defaults without adding it to slots.
     */
    fun slot(family: HomeFamily): SizeAppearance = slots[family] ?: SizeAppearance()

    /** The appearance for [family]'s widget. Without Plus the defaults;
     * PER_SIZE reads the stored slot whole; GLOBAL reads the global typography
     * with ink + theme from the slot. */
    fun resolved(family: HomeFamily, plusActive: Boolean): SizeAppearance = when {
        // Plus is checked before scope, so stored values are kept but ignored while Plus is off.
        !plusActive -> SizeAppearance()
        scope == AppearanceScope.PER_SIZE -> slot(family)
        else -> global.typography().withInkAndThemeFrom(slot(family))
    }

    /** Whether [field]'s writes land in the global copy (GLOBAL scope + a
     * typography field). */
    fun writesToGlobal(field: AppearanceField): Boolean =
        field.followsScope && scope == AppearanceScope.GLOBAL

    /** Applies [mutate] for an edit to [field] from the size [family] that is
     * open. Typography during GLOBAL writes the global copy; everything else
     * writes [family]'s own slot, and a typography edit marks the family as
     * having its own typography. */
    fun written(
        family: HomeFamily,
        field: AppearanceField,
        mutate: (SizeAppearance) -> SizeAppearance,
    ): AppearanceProfile = if (writesToGlobal(field)) {
        // Only the typography part of the mutated value is stored in the global copy.
        copy(global = mutate(global).typography())
    } else {
        // An edit to a family with no entry creates one from defaults.
        copy(
            slots = slots + (family to mutate(slot(family))),
            typographyFamilies = if (field.followsScope) typographyFamilies + family else typographyFamilies,
        )
    }

    /** Mode switch; [currentFamily] (the size that is open) seeds the global
     * copy when entering GLOBAL. Entering PER_SIZE gives every family without
     * its own typography the global typography and marks all families as
     * having their own. */
    fun withScope(target: AppearanceScope, currentFamily: HomeFamily): AppearanceProfile = when (target) {
        // Slots and typographyFamilies are left as they are, so switching back to PER_SIZE
        // restores each family's own typography. The global copy is replaced by the open family's
        // typography.
        AppearanceScope.GLOBAL -> copy(scope = AppearanceScope.GLOBAL, global = slot(currentFamily).typography())
        AppearanceScope.PER_SIZE -> {
            // With typographyFamilies {A}, A keeps its slot while B and the others take the global
            // typography over their own ink and theme.
            val seeded = HomeFamily.entries.associateWith { family ->
                if (family in typographyFamilies) slot(family) else slot(family).withTypographyFrom(global)
            }
            // Every family then has an entry and counts as having its own typography.
            copy(scope = AppearanceScope.PER_SIZE, slots = seeded, typographyFamilies = HomeFamily.entries.toSet())
        }
    }
}
