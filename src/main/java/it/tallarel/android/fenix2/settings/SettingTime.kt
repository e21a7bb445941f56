/*
 * A settings row that shows a label and a time, and opens a time picker when tapped. The picker
 * starts from the hour and minute of currentValue. onTimeSet builds the new Date, stores it,
 * reports it through onChange and then redraws the text. The time is always formatted in the
 * device's 12- or 24-hour style.
 */
package it.tallarel.android.fenix2.settings

import android.annotation.SuppressLint
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import it.tallarel.android.fenix2.R
import it.tallarel.android.utils.extension.dpToPixel
import it.tallarel.android.utils.extension.getStyledColor
import java.util.Calendar
import java.util.Date

@SuppressLint("ViewConstructor")
internal class SettingTime(
    private val activity: AppCompatActivity, text: String,
    initialValue: Date,
    private val onChange: (Date) -> Unit
) : FrameLayout(activity), TimePickerDialog.OnTimeSetListener {
    private val label: TextView

    private val currentValueView: TextView

    private var currentValue: Date = initialValue

    private val dateFormat: java.text.DateFormat

    init {
        elevation = context.dpToPixel(2)
        setBackgroundColor(context.getStyledColor(R.attr.background_primary))

        LayoutInflater.from(context).inflate(R.layout.view_setting_time, this)

        // Formatter that follows the device's time settings, used for both the first text and
        // every later update.
        dateFormat = DateFormat.getTimeFormat(activity)
        label = findViewById(R.id.label)
        currentValueView = findViewById(R.id.currentValue)

        label.text = text
        currentValueView.text = dateFormat.format(initialValue)

        setOnClickListener {
            // The 24-hour setting is read on each tap, so a change made while the screen is open
            // is used by the next dialog.
            val use24HourFormat = DateFormat.is24HourFormat(activity)
            val calendar = Calendar.getInstance()
            // Only the hour and minute of currentValue seed the dialog. Its date part is ignored.
            calendar.time = currentValue
            val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)

            val dialog = TimePickerDialog.newInstance(
                this@SettingTime, hourOfDay, minute, use24HourFormat
            )
            dialog.enableSeconds(false)
            dialog.setTimeInterval(1, 5)
            dialog.show(activity.fragmentManager, null)
        }
    }

    override fun onTimeSet(view: TimePickerDialog, hourOfDay: Int, minute: Int, second: Int) {
        // The date comes from today, not from the old value. Picking 07:30 on any day gives
        // today's date at 07:30:00, with the milliseconds left as Calendar.getInstance returned
        // them.
        val now = Calendar.getInstance()
        now[Calendar.HOUR_OF_DAY] = hourOfDay
        now[Calendar.MINUTE] = minute
        now[Calendar.SECOND] = 0
        currentValue = now.time
        // The callback gets the new Date before the text is redrawn.
        onChange(currentValue)
        currentValueView.text = dateFormat.format(currentValue)
    }
}
