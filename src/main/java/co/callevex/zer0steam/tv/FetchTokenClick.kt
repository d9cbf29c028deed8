/*
 * Click listener that forwards three text fields, one check box, the activity and the clicked view
 * to handleFetchToken.
 */
package co.callevex.zer0steam.tv

import android.view.View
import android.widget.CheckBox
import android.widget.EditText

class FetchTokenClick(
    val etHost: EditText,
    val activity: SetupActivity,
    val cbHttps: CheckBox,
    val etToken: EditText,
    val etCompany: EditText,
) : View.OnClickListener {
    override fun onClick(v: View) = handleFetchToken(
        etHost,
        activity,
        cbHttps,
        etToken,
        etCompany,
        v,
    )
}
