/*
 * Callback that sends the activity to its login page when invoked.
 */
package com.jalbelia.mobile

internal class SignOutConfirmed(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.navigateToLoginPage()
    }
}
