package com.synerel.two_d_admin.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---- Footer row ----

@Composable
fun FooterRow(label: String, value: String) {
    // The border comes before the padding, so it is drawn at the outer edge and the padding sits
    // inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Color.Black)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Both texts take weight 1f, so label and value each get half the row; long text wraps
        // within its half.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            fontSize = 14.sp
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            fontSize = 14.sp,
            textAlign = TextAlign.End
        )
    }
}

// ---- Custom broker picker dialog ----

@Composable
fun CustomBrokerPickerDialog(
    brokers: List<String>,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit
) {
    // Tapping a broker only calls onSelect; the caller must close the dialog itself.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Custom Broker အသစ် ရှာပါ") },
        text = {
            if (brokers.isEmpty()) {
                Text("\u1012\u102d\u102f\u1004\u103a\u1005\u102c\u101b\u1004\u103a\u1038 \u1019\u101b\u103e\u102d\u101e\u1031\u1038\u1015\u102b\u104b '\u1012\u102d\u102f\u1004\u103a\u1005\u102c\u101b\u1004\u103a\u1038' \u1019\u103e \u1012\u102d\u102f\u1004\u103a\u1021\u101e\u1005\u103a\u1011\u100a\u1037\u103a\u1015\u102b\u104b")
            } else {
                LazyColumn {
                    // Keys are the broker names, so each name must appear only once; a duplicate
                    // key makes LazyColumn throw at runtime.
                    items(brokers, key = { it }) { broker ->
                        Text(
                            text = broker,
                            fontSize = 16.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onSelect(broker) }
                                .padding(vertical = 10.dp)
                        )
                        // A divider follows every item, the last one included.
                        HorizontalDivider()
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("အခု") } }
    )
}
