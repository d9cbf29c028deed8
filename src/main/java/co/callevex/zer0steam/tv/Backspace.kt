/*
 * Backspace key action that delegates to deleteBeforeCursor with the active field and
 * the per-field cursor map.
 */
package co.callevex.zer0steam.tv

import android.widget.EditText
import java.util.HashMap
import kotlin.jvm.internal.Ref

class Backspace(private val current: Ref.ObjectRef<EditText>, private val curPos: HashMap<EditText, Int>) : Function0<Unit> {
    override fun invoke() = deleteBeforeCursor(current, curPos)
}
