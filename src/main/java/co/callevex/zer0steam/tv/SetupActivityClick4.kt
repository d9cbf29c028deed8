/*
 * Click listener that forwards three text fields, one check box, the activity and the clicked view
 * to handleClick4.
 */
package co.callevex.zer0steam.tv

import android.view.View
import android.widget.CheckBox
import android.widget.EditText

class SetupActivityClick4(
    val input0: EditText,
    val activity: SetupActivity,
    val check0: CheckBox,
    val input1: EditText,
    val input2: EditText,
) : View.OnClickListener {
    override fun onClick(v: View) = handleClick4(
        input0,
        activity,
        check0,
        input1,
        input2,
        v,
    )
}
