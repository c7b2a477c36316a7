package com.raltazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Quantity and unit side by side, then the store: the item fields shared by the add-offer dialog
 * and the list's item sheet. Each caller passes its own store handler.
 */
@Composable
internal fun ItemAmountFields(
    quantity: MutableState<String>,
    unit: MutableState<String>,
    store: MutableState<String>,
    onStoreChange: (String) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = quantity.value,
            onValueChange = QuantityChangeHandler(quantity),
            label = { Text(tr("Quantity", "Količina")) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.weight(1f),
        )
        OutlinedTextField(
            value = unit.value,
            onValueChange = UnitChangeHandler(unit),
            label = { Text(tr("Unit", "Enota")) },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
    }
    OutlinedTextField(
        value = store.value,
        onValueChange = onStoreChange,
        label = { Text(tr("Store", "Trgovina")) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}
