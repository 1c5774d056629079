/*
 * Supplies the three pages of a task screen through FragmentStatePagerAdapter, building a new
 * fragment for each position from the same catalogue item, task item and parent fragment, and
 * giving each page a title.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskContent

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.TaskItem
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskLandingFragment

class  TaskPagerAdaptor (fm: FragmentManager, private var item: CatalogueItem,private var  taskItem: TaskItem, private var taskFragment: TaskLandingFragment) : FragmentStatePagerAdapter(fm) {

    private val ARG_OBJECT = "object"

    override fun getItem(position: Int): Fragment {

        // Show 3 total pages.
        when(position) {
            // Positions 0 and 1 are fixed; any other position, including 2, yields the comments
            // page.
            0 -> return InstructionsFragment(item,taskItem,taskFragment)
            1 -> return SubmitFragment(item,taskItem,taskFragment)
            else -> {
                return CommentsFragment(taskItem)
            }
        }

    }

    override fun getCount() = 3


    override fun getPageTitle(position: Int): CharSequence? {
        when(position) {
            0 -> return "Instructions"
            1 -> return "Submission"
            2 -> return "Comments"
        }

        // Reached only for positions outside 0 to 2; for example, position 4 gives "OBJECT 5".
        return "OBJECT ${(position + 1)}"

    }
}
