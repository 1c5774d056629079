/*
 * Holds one home row: a title, the sort keys read by Gson from the "sort" field, and the entries.
 * doSort applies the keys in list order. Each key fully re-sorts the entries and may then reverse
 * them, so the last key decides the main order. Collections.sort is stable, so entries tied on a
 * later key keep their earlier order, but a reversal flips them too.
 */
package com.obvotec.agylia.agylia.HomeActivity.HomeFragment

import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemSort
import com.google.gson.annotations.SerializedName

import io.realm.RealmList

import java.util.Collections

public class HomeItemRow {
    var title: String? = null
        internal set
    @SerializedName("sort")
    var sortType: RealmList<HomeItemSort> = RealmList()
    var entries = ArrayList<HomeItemEntry>()
        internal set

    /**
     * Each key does a full sort followed by an optional reversal.
     */
    fun doSort() { //Sorts the entries by each configured sort key in turn
        // Compares modifiedDate in epoch milliseconds; both dates must be non-null.
        val modifiedSort = Comparator<HomeItemEntry> { obj, another ->
            val time1 = obj.modifiedDate!!.time
            val time2 = another.modifiedDate!!.time
            if (time1 < time2) -1
            else if (time1 == time2) 0
            else 1
        }
        // Orders by priorityOrder, lowest first.
        val priority = Comparator<HomeItemEntry> { obj, another -> obj.priorityOrder.compareTo(another.priorityOrder) }
        // Same as modifiedSort but on createdDate.
        val createdSort = Comparator<HomeItemEntry> { obj, another ->
            val time1 = obj.createdDate!!.time
            val time2 = another.createdDate!!.time
            if (time1 < time2) -1
            else if (time1 == time2) 0
            else 1
        }
        // Index loop over the configured keys, applied first to last.
        var i = 0
        while (i < sortType.size) {
            var type: String? = null
            var asc: String? = null
            if (sortType[i] != null) {
                type = sortType[i]!!.key
            }
            if (sortType[i] != null) {
                asc = sortType[i]!!.ascending
            }
            // Keys other than these three leave the order unchanged, but their ascending flag
            // still applies.
            if (type!! == "modified") {
                Collections.sort(entries, modifiedSort)
            } else if (type == "priority") {
                Collections.sort(entries, priority)
            } else if (type == "created") {
                Collections.sort(entries, createdSort)
            }
            //descending order requested
            if (asc == "false") {
                // Only the exact string "false" reverses. Null or any other value keeps ascending
                // order. For example, a priority key with "false" puts the highest priorityOrder
                // first.
                entries.reverse()
            }
            i += 1
        }
    }

}
