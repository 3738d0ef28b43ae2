package com.dalnerel.quoteofday.interaction

/**
 * An ordered table of regions; [scopeAt] is the single scope lookup the pipeline reads through.
 *
 * The first region containing a coordinate wins, so earlier regions take precedence over later ones;
 * coordinates outside every region resolve to the fallback.
 */
class GestureRegionTable(
    val regions: List<GestureRegion>,
    val fallback: GestureScope,
) {
    /** Resolves the scope owning [x, y], or the fallback for a coordinate outside every rect. */
    fun scopeAt(x: Float, y: Float): GestureScope =
        regions.firstOrNull { it.contains(x, y) }?.scope ?: fallback

    companion object {
        /** A table without regions, resolving everything to HOME_PAGE. */
        val EMPTY = GestureRegionTable(emptyList(), GestureScope.HOME_PAGE)

        /**
         * The paging stack's slices: HOME_PAGE spans `[offset, offset + containerHeight]` and HISTORY the
         * [containerHeight] above it, with `offset = progress * containerHeight`. When the preview slot
         * and config rects are supplied they register ahead of the slices and so take precedence.
         */
        fun oracle(
            containerWidth: Float,
            containerHeight: Float,
            progress: Float,
            previewSlot: GestureRegion?,
            config: GestureRegion?,
        ): GestureRegionTable {
            // With height 800: progress 0 puts HOME_PAGE at [0, 800] and HISTORY at [-800, 0];
            // progress 0.5 shifts them to [400, 1200] and [-400, 400].
            val slice = progress * containerHeight
            val regions = buildList {
                // Added before the slices so they override the page beneath; previewSlot wins
                // where it overlaps config.
                if (previewSlot != null) add(previewSlot)
                if (config != null) add(config)
                // HOME_PAGE precedes HISTORY, so the shared edge y = slice resolves to HOME_PAGE.
                add(GestureRegion(0f, slice, containerWidth, slice + containerHeight, GestureScope.HOME_PAGE))
                add(GestureRegion(0f, slice - containerHeight, containerWidth, slice, GestureScope.HISTORY))
            }
            // Points outside both slices also resolve to HOME_PAGE.
            return GestureRegionTable(regions, GestureScope.HOME_PAGE)
        }

        /**
         * The Home column table: only the preview slot when one is given; every other coordinate
         * resolves to NONE.
         */
        fun homeColumn(previewSlot: GestureRegion?): GestureRegionTable =
            GestureRegionTable(listOfNotNull(previewSlot), GestureScope.NONE)
    }
}
