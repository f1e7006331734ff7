package lime.taxi.key.lib.ngui.suggest.callback

interface CommentParent {
	/**
	 * Called after the comment is stored on the address provider and the comment screen is closed.
	 */
	fun onCommentSubmitted()
}
