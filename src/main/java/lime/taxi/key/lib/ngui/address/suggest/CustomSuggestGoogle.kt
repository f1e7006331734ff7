package lime.taxi.key.lib.ngui.address.suggest

import lime.taxi.key.id52.R

class CustomSuggestGoogle : SuggestPart() {
    var comment: String = ""
    var type: String? = null
    var subtitle: String? = null
    var title: String? = null

    fun getDisplayText(): String? {
        // A null title or subtitle shows up as the text "null" in this string.
        return title + ", " + subtitle
    }

    override fun getSubtitleText(): String? {
        return subtitle
    }

    override fun getIcon(): Int? {
        return R.drawable.ic_suggest_comment
    }

    override fun getDetailText(): String? {
        return null
    }

    override fun getTitleText(): String? {
        return title
    }
}
