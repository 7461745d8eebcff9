/*
 * Renders one user row of a lazy list from a shared UI state (existing members, current selection,
 * busy flag) and sends row taps to the view model's toggle. The checkbox only mirrors that state,
 * so a selection change shows up when a new state value recomposes the row.
 */
package com.zalreria.chat.ui.groups

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zalreria.chat.data.model.User
import com.zalreria.chat.ui.Avatar

// One row of the member picker list: members already in the group are shown checked and disabled.
@Composable
private fun LazyItemScope.MemberPickerItem(
  items: List<User>,
  index: Int,
  viewModel: MemberPickerViewModel,
  state: State<MemberPickerUiState>
) {
  // Throws if index is outside items' bounds.
  val user = items[index]
  val alreadyIn = state.value.existing.contains(user.id)
  // Selection is matched by id, so a different User object with the same id still shows checked.
  val selected = state.value.selected.any { it.id == user.id }
  // While busy, every row is disabled, not just existing members.
  val rowEnabled = !state.value.busy && !alreadyIn
  // Keyed on viewModel and user, the same click handler is reused across recompositions until
  // either changes.
  val onRowClick = remember(viewModel, user) { { viewModel.toggle(user) } }

  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clickable(enabled = rowEnabled, onClick = onRowClick)
      .padding(vertical = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Avatar(user)
    // Weight 1f gives the text column the leftover width, so long names are cut with an ellipsis
    // instead of pushing the checkbox out.
    Column(
      modifier = Modifier
        .weight(1f)
        .padding(start = 12.dp),
    ) {
      Text(
        text = user.displayName,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      Text(
        text = if (alreadyIn) "已在群中" else "@${user.username}",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
    // Null onCheckedChange makes the checkbox display-only; taps reach the row's clickable.
    Checkbox(
      checked = alreadyIn || selected,
      onCheckedChange = null, // row click handles toggle
      enabled = rowEnabled,
    )
  }
}
