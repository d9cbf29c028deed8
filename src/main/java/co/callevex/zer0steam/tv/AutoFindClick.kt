/*
 * Click listener that hands its captured text fields, check boxes and activity to handleAutoFind
 * together with the clicked view, keeping no state beyond those references.
 */
package co.callevex.zer0steam.tv

import android.view.View
import android.widget.CheckBox
import android.widget.EditText

class AutoFindClick(
    val etToken: EditText,
    val etCompany: EditText,
    val activity: SetupActivity,
    val cbHttps: CheckBox,
    val cbSelfSigned: CheckBox,
    val etExtra: EditText,
    val cbAutostart: CheckBox,
    val cbKeepAwake: CheckBox,
    val cbCleanUi: CheckBox,
) : View.OnClickListener {
    override fun onClick(v: View) = handleAutoFind(
        etToken,
        etCompany,
        activity,
        cbHttps,
        cbSelfSigned,
        etExtra,
        cbAutostart,
        cbKeepAwake,
        cbCleanUi,
        v,
    )
}
