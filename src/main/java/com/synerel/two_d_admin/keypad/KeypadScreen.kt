/*
 * Keeps the typed entry and the built list in remembered Compose state, and derives the number,
 * amount, R flag and total from them on every recomposition. Each key press goes through press,
 * which edits either the entry or the list. ADD expands an R entry through expandR with
 * isFullRMode passed on, and OK hands out a copy of the list.
 */
package com.synerel.two_d_admin.keypad

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.synerel.two_d_admin.utils.expandR

/**
 * Five rows of three keys; each label is also the value that press matches on.
 */
private val KEYS = listOf(
    listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"),
    listOf("R", "0", "DEL"), listOf("Cancel", "ADD", "OK")
)

/**
 * Keypad entry: the first two digits typed are the number, the rest the amount, R marks it reversed.
 * ADD puts the entry's items on the list, newest first; OK hands that list and its total to [onConfirm].
 */
@Composable
fun KeypadScreen(
    userName: String,
    isFullRMode: Boolean,
    onCancel: () -> Unit,
    onConfirm: (List<Pair<String, Int>>, Int) -> Unit
) {
    var entry by remember { mutableStateOf("") }
    val list = remember { mutableStateListOf<Pair<String, Int>>() }
    // Only digits count, so the R letter is skipped when splitting; e.g. the entry "12R500" gives
    // number "12", amount 500 and isR true.
    val digits = entry.filter { it.isDigit() }
    val number = digits.take(2)
    val isR = 'R' in entry
    val total = list.sumOf { it.second }

    fun press(key: String) {
        // R is added at most once. DEL removes the last character, whether it is a digit or R. OK
        // does nothing while the list is empty, and the copy it sends keeps later changes to the
        // list out of what onConfirm receives.
        when (key) {
            "DEL" -> entry = entry.dropLast(1)
            "R" -> if (!isR) entry += key
            "Cancel" -> onCancel()
            "OK" -> if (list.isNotEmpty()) onConfirm(list.toList(), total)
            "ADD" -> {
                // An entry holding only the number, or with an amount of 0, adds nothing and keeps
                // the entry as typed.
                val amount = digits.drop(2).toIntOrNull() ?: 0
                if (amount > 0) {
                    val items = if (isR) expandR(number, amount, isFullRMode).map { it.number to it.amount } else listOf(number to amount)
                    // Inserting at index 0 puts the newest items on top while keeping expandR's
                    // order among them.
                    list.addAll(0, items)
                    entry = ""
                }
            }
            else -> entry += key
        }
    }

    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Text(userName, fontSize = 18.sp)
        LazyColumn(Modifier.weight(1f)) {
            items(list) { (n, a) -> Text("$n  -  $a", fontSize = 16.sp) }
        }
        Text("Total: $total", fontSize = 16.sp)
        Text(number + (if (isR) " R " else " ") + digits.drop(2), fontSize = 24.sp, modifier = Modifier.padding(vertical = 4.dp))
        KEYS.forEach { row ->
            Row {
                row.forEach { key ->
                    Button(onClick = { press(key) }, modifier = Modifier.weight(1f).padding(2.dp)) { Text(key) }
                }
            }
        }
    }
}
