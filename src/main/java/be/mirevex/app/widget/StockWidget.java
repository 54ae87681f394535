/*
 * Stock widget provider; MirevexWidget draws and refreshes it as Kind.STOCK.
 */
package be.mirevex.app.widget;

import be.mirevex.app.widget.WidgetRenderer.Kind;

public class StockWidget extends MirevexWidget {
    @Override
    Kind kind() {
        return Kind.STOCK;
    }
}
