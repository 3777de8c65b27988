// Stand-in for MaterialSearchView (package com.search.material.library), which no registry
// serves: a bar with a back button, a query field, progress, clear and voice buttons, and a list of
// suggestions under it. It opens from its menu item, and tells its listeners of each query.
package com.search.material.library

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class MaterialSearchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    interface OnQueryTextListener {
        /** True when the listener handled the submit; otherwise the view closes. */
        fun onQueryTextSubmit(query: String): Boolean
        fun onQueryTextChange(newText: String): Boolean
    }

    interface SearchViewListener {
        fun onSearchViewShown()
        fun onSearchViewClosed()
        fun onVoiceClicked()
    }

    val backButton = ImageButton(context)
    val searchField = EditText(context)
    val progressBar = ProgressBar(context)
    val clearButton = ImageButton(context)
    val voiceButton = ImageButton(context)
    val suggestionsList = RecyclerView(context)

    /** The bar and the list, shown only while the search is open. */
    private val panel = LinearLayout(context)

    var isSearchOpen = false
        private set

    private var queryListener: OnQueryTextListener? = null
    private var searchViewListener: SearchViewListener? = null

    /** Set while setQuery or closeSearch changes the text, so the change is not reported twice. */
    private var settingText = false

    init {
        val bar = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        searchField.apply {
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setOnEditorActionListener { _, _, _ -> submit(); true }
            doAfterTextChanged {
                updateButtons()
                if (!settingText) queryListener?.onQueryTextChange(text.toString())
            }
        }
        progressBar.visibility = View.GONE
        backButton.setOnClickListener { closeSearch() }
        clearButton.setOnClickListener { searchField.setText("") }
        voiceButton.setOnClickListener { searchViewListener?.onVoiceClicked() }
        bar.addView(backButton, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        bar.addView(searchField, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        bar.addView(progressBar, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        bar.addView(clearButton, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        bar.addView(voiceButton, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        suggestionsList.layoutManager = LinearLayoutManager(context)
        suggestionsList.visibility = View.GONE
        panel.apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(suggestionsList, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        addView(panel, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        updateButtons()
    }

    fun setOnQueryTextListener(listener: OnQueryTextListener?) {
        queryListener = listener
    }

    fun setOnSearchViewListener(listener: SearchViewListener?) {
        searchViewListener = listener
    }

    fun setAdapter(adapter: RecyclerView.Adapter<*>) {
        suggestionsList.adapter = adapter
        update()
    }

    /** Tapping the item opens the search. */
    fun setMenuItem(item: MenuItem) {
        item.setOnMenuItemClickListener {
            showSearch()
            true
        }
    }

    fun setBackIcon(drawable: Drawable?) = backButton.setImageDrawable(drawable)

    fun setCloseIcon(drawable: Drawable?) = clearButton.setImageDrawable(drawable)

    fun setVoiceIcon(drawable: Drawable?) = voiceButton.setImageDrawable(drawable)

    fun showSearch() {
        if (isSearchOpen) return
        isSearchOpen = true
        panel.visibility = View.VISIBLE
        searchField.requestFocus()
        searchViewListener?.onSearchViewShown()
    }

    fun closeSearch() {
        if (!isSearchOpen) return
        isSearchOpen = false
        settingText = true
        searchField.setText("")
        settingText = false
        searchField.clearFocus()
        suggestionsList.visibility = View.GONE
        panel.visibility = View.GONE
        searchViewListener?.onSearchViewClosed()
    }

    /**
     * Puts query in the field; the listener hears it as a change, or as a submit when submit is set.
     */
    fun setQuery(query: CharSequence?, submit: Boolean) {
        settingText = submit
        searchField.setText(query)
        searchField.setSelection(searchField.text.length)
        settingText = false
        if (submit) submit()
    }

    fun showProgress() {
        progressBar.visibility = View.VISIBLE
        updateButtons()
    }

    fun hideProgress() {
        progressBar.visibility = View.GONE
        updateButtons()
    }

    /** Shows the suggestions list when the adapter has items and the search is open. */
    fun update() {
        val count = suggestionsList.adapter?.itemCount ?: 0
        suggestionsList.adapter?.notifyDataSetChanged()
        suggestionsList.visibility = if (isSearchOpen && count > 0) View.VISIBLE else View.GONE
    }

    private fun submit() {
        val query = searchField.text.toString()
        val handled = queryListener?.onQueryTextSubmit(query) ?: false
        if (!handled) closeSearch()
    }

    /** The clear button stands in while there is text and no progress; voice when there is none. */
    private fun updateButtons() {
        val hasText = searchField.text.isNotEmpty()
        val loading = progressBar.visibility == View.VISIBLE
        clearButton.visibility = if (hasText && !loading) View.VISIBLE else View.GONE
        voiceButton.visibility = if (!hasText && !loading) View.VISIBLE else View.GONE
    }
}
