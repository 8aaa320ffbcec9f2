/*
 * Supplies the three top-level pages of a ViewPager2, creating a new BookStoreFragment,
 * BookshelfFragment or UserFragment for positions 0, 1 and 2 through the activity's fragment
 * manager and lifecycle.
 */
package com.melvidex.bilinovel.MainFragmentPager.BookAdapter

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.melvidex.bilinovel.MainFragmentPager.BookStoreFragment
import com.melvidex.bilinovel.MainFragmentPager.BookshelfFragment
import com.melvidex.bilinovel.User.UserFragment

class FragmentPagerAdapter(activity: AppCompatActivity) : FragmentStateAdapter(activity.supportFragmentManager, activity.lifecycle){
    override fun getItemCount(): Int = 3

    override fun createFragment(position: Int): androidx.fragment.app.Fragment {
        // Any position other than 0 to 2 throws, so getItemCount must stay at 3 to match.
        return when (position) {
            0 -> BookStoreFragment()
            1 -> BookshelfFragment()
            2 -> UserFragment()
            else -> throw IllegalStateException("Invalid position")
        }
    }
}
