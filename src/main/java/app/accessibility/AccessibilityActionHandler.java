package app.accessibility;

import android.os.Bundle;

public interface AccessibilityActionHandler {
    boolean performAction(int action, Bundle arguments);
}
