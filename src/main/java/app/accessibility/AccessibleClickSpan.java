/*
 * A text span that passes a click on to an accessibility node: onClick performs the stored action
 * on the handler, with the span's own id packed into the arguments.
 */
package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class AccessibleClickSpan extends ClickableSpan {
  public final int spanId;
  public final AccessibilityNodeInfoCompat handler;
  public final int actionId;

  public AccessibleClickSpan(int spanId, AccessibilityNodeInfoCompat handler,
      int actionId) {
    this.spanId = spanId;
    this.handler = handler;
    this.actionId = actionId;
  }

  @Override
  public void onClick(View view) {
    // The id goes under a fixed key so the handler can tell which span on the node was clicked.
    Bundle args = new Bundle();
    args.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
    handler.performAction(actionId, args);
  }
}
