package ru.brivavia.group.list;

import com.search.material.library.MaterialSearchView;

/**
 * Implemented by the activity that hosts a groups list: it gives the fragment its toolbar search view.
 */
public interface MaterialSearchViewProviderNew {
    MaterialSearchView getMaterialSearchView();
}
