/*
 * Collects a date of birth in a skippable dialog. DobDialog owns a DobInput and a flag that
 * records whether Save was pressed, and passes the input into DobField. DobField edits that input
 * in place, through either a calendar picker or a numeric year field, so each recomposition of the
 * dialog reads the latest input.value. The field gets its error from one of two sources: local
 * validation, or the controller's error for the value that was last sent. While the controller is
 * busy, the field, Save and Cancel are all disabled.
 */
package org.fentetix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.fentetix.app.data.DateOfBirth
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The date-of-birth entry widget: a date picker, or the year alone if the
 * exact date is unknown.
 *
 *  - Default: exact to the day, the button opens the calendar.
 *  - Only year: the checkbox switches to a text field for the year.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DobField(input: DobInput, error: String?, enabled: Boolean = true) {
    // True only while the calendar dialog is shown. The button sets it, and confirm, cancel and
    // dismissal clear it.
    var picking by remember { mutableStateOf(false) }
    // Read again on each recomposition. It bounds the year range and the selectable days, so both
    // limits follow the device clock and time zone.
    val today = LocalDate.now()

    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Text("Date of birth", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (input.yearOnly) {
            // Every keystroke passes through DateOfBirth.cleanYear before it is stored. isError
            // lights up for whichever error message the caller passed in.
            OutlinedTextField(
                value = input.year, onValueChange = { input.year = DateOfBirth.cleanYear(it) },
                label = { YearLabel() }, placeholder = { YearPlaceholder() },
                singleLine = true, isError = error != null, enabled = enabled,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            OutlinedButton(
                onClick = { picking = true }, enabled = enabled,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Filled.DateRange, contentDescription = null)
                // A chosen date always appears in English, whatever the device locale, for example
                // 5 March 1990. The two leading spaces keep the text apart from the icon.
                Text(
                    "  " + (input.date?.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH))
                        ?: "Choose your date of birth"),
                )
            }
        }
        if (error != null) {
            Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }

        // SignupCheck gets no enabled flag here, so the disabled state is kept by ignoring changes
        // inside onChange.
        SignupCheck(
            label = "I only know the year", checked = input.yearOnly,
            onChange = { if (enabled) input.yearOnly = it },
        )
    }

    // The picker state is remembered only inside this branch, so it is forgotten on close. Each
    // opening starts again from input.date, not from a choice that was cancelled.
    if (picking) {
        val dpState = rememberDatePickerState(
            initialSelectedDateMillis = input.date?.let { DateOfBirth.toPickerMillis(it) },
            // Open on the known date, else 30 years back.
            initialDisplayedMonthMillis = DateOfBirth.toPickerMillis(
                input.date ?: today.minusYears(30).withDayOfMonth(1),
            ),
            // From 110 years ago up to this year.
            yearRange = (today.year - DateOfBirth.MAX_AGE)..today.year,
            // Nobody born in the future.
            selectableDates = object : SelectableDates {
                // The picker's millis go through the same DateOfBirth converters used for the
                // initial values, so a day counts as selectable when its converted date is today
                // or earlier.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                    !DateOfBirth.fromPickerMillis(utcTimeMillis).isAfter(today)
                override fun isSelectableYear(year: Int): Boolean = year <= today.year
            },
        )
        // Confirm stays disabled until a day is selected. OK writes the converted date into the
        // shared input before closing, while Cancel and dismissal close without touching the
        // input.
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(
                    enabled = dpState.selectedDateMillis != null,
                    onClick = {
                        dpState.selectedDateMillis?.let { input.date = DateOfBirth.fromPickerMillis(it) }
                        picking = false
                    },
                ) { ConfirmLabel() }
            },
            dismissButton = { TextButton(onClick = { picking = false }) { CancelLabel() } },
        ) {
            DatePicker(state = dpState, title = { PickerTitle() })
        }
    }
}

/**
 * Asks for the date of birth of an account that has none yet. Skippable:
 * dismissing or Cancel calls [DobController.skip]; Save stores the value
 * only once it passes validation.
 */
@Composable
fun DobDialog(controller: DobController) {
    // The early return drops the remembered input and attempted flag from composition, so a later
    // reopen starts with empty input.
    if (!controller.open) return
    val input = remember { DobInput() }
    // Visible validation shows only once a save was attempted.
    var attempted by remember { mutableStateOf(false) }
    val today = LocalDate.now()
    // Holds the message DobInput decides to show for today, given whether a save was attempted.
    val local = input.shownProblem(today, attempted)

    // Save re-checks DateOfBirth.problem against a fresh date instead of reading local, and it
    // sets attempted first so any problem becomes visible. Dismissing the dialog calls skip.
    AlertDialog(
        onDismissRequest = { controller.skip() },
        title = { DialogTitle() },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "Your account has no date of birth yet. It is saved on your person " +
                        "record like your other facts.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A local problem wins. The controller's error shows only while controller.sent
                // equals input.value, so changing the date or year after a failed save hides that
                // message.
                DobField(input, local ?: controller.error?.takeIf { controller.sent == input.value }, enabled = !controller.busy)
            }
        },
        confirmButton = {
            Button(
                onClick = { attempted = true; if (DateOfBirth.problem(input.value, LocalDate.now()) == null) controller.save(input.value) },
                enabled = !controller.busy,
            ) { Text(if (controller.busy) "Saving…" else "Save") }
        },
        dismissButton = {
            TextButton(onClick = { controller.skip() }, enabled = !controller.busy) { CancelLabel() }
        },
    )
}

/**
 * Fixed English texts for labels and titles, each wrapped as a small composable.
 */
@Composable
private fun YearLabel() = Text("Year of birth")

@Composable
private fun YearPlaceholder() = Text("e.g. 1990")

@Composable
private fun ConfirmLabel() = Text("OK")

@Composable
private fun CancelLabel() = Text("Cancel")

@Composable
private fun PickerTitle() = Text("Date of birth", Modifier.padding(start = 24.dp, end = 12.dp, top = 16.dp))

@Composable
private fun DialogTitle() = Text("Your date of birth")
