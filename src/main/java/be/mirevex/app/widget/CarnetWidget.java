/*
 * Carnet widget provider; MirevexWidget draws and refreshes it as Kind.CARNET.
 */
package be.mirevex.app.widget;

import be.mirevex.app.widget.WidgetRenderer.Kind;

public class CarnetWidget extends MirevexWidget {
    @Override
    Kind kind() {
        return Kind.CARNET;
    }
}
