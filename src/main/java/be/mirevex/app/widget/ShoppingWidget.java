/*
 * Shopping widget provider; MirevexWidget draws and refreshes it as Kind.SHOPPING.
 */
package be.mirevex.app.widget;

import be.mirevex.app.widget.WidgetRenderer.Kind;

public class ShoppingWidget extends MirevexWidget {
    @Override
    Kind kind() {
        return Kind.SHOPPING;
    }
}
