/*
 * Fills a container with USB folder choices. It shows a notice when the list is empty; otherwise
 * it adds an entire-drive button followed by one button per folder, and each button calls
 * selectUsbFolder with an id and a label.
 */
package co.callevex.zer0steam.tv

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class UsbFolderList(private val folders: List<UsbMedia.Folder>, private val activity: SetupActivity) : Function1<LinearLayout, Unit> {
    override fun invoke(box: LinearLayout) {
        if (folders.isEmpty()) {
            box.addView(TextView(activity).apply { text = "No media folders found on USB (plug in USB first)"; setPadding(0, 16, 0, 16) })
        } else {
            box.addView(Button(activity).apply {
                text = "All files (entire USB)"
                setOnClickListener { activity.selectUsbFolder("", "All files") }
            })
            // Buttons follow the list order, and each click handler captures its own folder.
            for (f in folders) {
                box.addView(Button(activity).apply {
                    text = f.label
                    setOnClickListener { activity.selectUsbFolder(f.id, f.label) }
                })
            }
        }
    }
}
