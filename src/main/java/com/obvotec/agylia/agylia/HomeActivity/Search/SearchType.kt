package com.obvotec.agylia.agylia.HomeActivity.Search

/**
 * What a search list shows: friendly types or category names.
 */
enum class SearchType {
    TYPE,
    CATEGORY
}
