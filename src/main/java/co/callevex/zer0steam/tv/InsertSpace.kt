/*
 * Space key action that inserts one space into the active field, using the shared per-field cursor
 * map.
 */
package co.callevex.zer0steam.tv

import android.widget.EditText
import java.util.HashMap
import kotlin.jvm.internal.Ref

class InsertSpace(private val current: Ref.ObjectRef<EditText>, private val curPos: HashMap<EditText, Int>) : Function0<Unit> {
    override fun invoke() = insertAtCursor(current, curPos, " ")
}
