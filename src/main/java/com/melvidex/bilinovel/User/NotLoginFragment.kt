/*
 * Fragment that inflates its not-logged-in layout and opens LoginActivity when its login button is
 * tapped.
 */
package com.melvidex.bilinovel.User

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import com.melvidex.bilinovel.LoginActivity
import com.melvidex.bilinovel.R

class NotLoginFragment : Fragment(R.layout.fragment_not_login) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The nullable lookup tolerates a layout without this button, and then no click handler is
        // attached.
        val loginBtn = view.findViewById<Button?>(R.id.login_now_button)
        loginBtn?.setOnClickListener {
            startActivity(Intent(requireContext(), LoginActivity::class.java))
        }
    }
}
