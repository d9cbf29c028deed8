/*
 * Click listener that hands its captured text fields, check boxes and activity to handleClick11
 * together with the clicked view, keeping no state beyond those references.
 */
package co.callevex.zer0steam.tv

import android.view.View
import android.widget.CheckBox
import android.widget.EditText

class SetupActivityClick11(
    val input0: EditText,
    val input1: EditText,
    val activity: SetupActivity,
    val check0: CheckBox,
    val check1: CheckBox,
    val input2: EditText,
    val check2: CheckBox,
    val check3: CheckBox,
    val check4: CheckBox,
) : View.OnClickListener {
    override fun onClick(v: View) = handleClick11(
        input0,
        input1,
        activity,
        check0,
        check1,
        input2,
        check2,
        check3,
        check4,
        v,
    )
}
