package com.rensario.shengyu.ui.screen.search

// Items have no content type; the item is still read at the index.
internal class ArtistItemContentTypeFunction(
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Gives null for every index; an index outside items still throws.
     */
    override fun invoke(index: Int): Any? = items[index]?.let { item -> null }
}
