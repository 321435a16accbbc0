package unnamed;

/**
 * A shop: the buy/sell mode menu (state 109), the item list (state 112) and the description menu
 * (state 111). The canvas does the trading (processInput, onMenuResult) on
 * GameCanvas.shopItemIds[itemIndex] and itemPrices[itemIndex], so the item list is always built
 * over those two arrays: the stock on sale when buying, what the party owns when selling.
 */
public class Shop {
    GameCanvas canvas;
    Menu modeMenu;
    Menu itemMenu;
    Menu tipMenu;
    /** 0 buy, otherwise sell. */
    int mode;
    int itemIndex;
    /** The stock on sale as GameCanvas.beginGame set it up, kept while selling reuses the arrays. */
    byte[] stockIds;
    int[] stockPrices;

    public Shop(GameCanvas canvas) { this.canvas = canvas; }

    /** Opens the shop from a script: the buy/sell menu, state 109. */
    void open() {
        modeMenu = new Menu(null, GameCanvas.itemMenuLabels, 70, 60, GameCanvas.itemMenuLabels.length, 1, 100);
        modeMenu.popup = true;
        modeMenu.prepare();
        itemMenu = null;
        tipMenu = null;
        mode = 0;
        GameCanvas.state = 109;
    }

    /**
     * Builds the item list for the current mode and shows it (state 112), with no quantity box open
     * (leaving the list with back keeps GameCanvas.isDetailOpen). Buying lists the stock at its
     * price; selling lists every item the party has unequipped, priced like the stock (the id), and
     * with nothing to sell the mode menu stays with a message.
     */
    void openItemList() {
        GameCanvas.isDetailOpen = false;
        GameCanvas.buyCount = 0;
        // The first call keeps the stock aside, because selling overwrites shopItemIds and
        // itemPrices. stockPrices keeps the original prices array, since selling assigns a new one
        // instead of writing into it.
        if (stockPrices == null) {
            stockPrices = GameCanvas.itemPrices;
            stockIds = new byte[stockPrices.length];
            System.arraycopy(GameCanvas.shopItemIds, 0, stockIds, 0, stockIds.length);
        }
        int count;
        if (mode == 0) {
            count = stockIds.length;
            // Buying puts the stock back over whatever a sell list left in shopItemIds.
            System.arraycopy(stockIds, 0, GameCanvas.shopItemIds, 0, count);
            GameCanvas.itemPrices = stockPrices;
        } else {
            canvas.countRemaining();
            count = 0;
            for (int id = 0; id < GameCanvas.itemCounts.length; id++) {
                if (GameCanvas.itemCounts[id] > 0) {
                    GameCanvas.shopItemIds[count] = (byte) id;
                    count++;
                }
            }
            if (count == 0) {
                // The return leaves itemMenu and the state (109) unchanged, so the mode menu stays
                // up behind the message.
                canvas.scriptEngine.showMessage("\u6ca1\u6709\u53ef\u4ee5\u5356\u51fa\u7684\u7269\u54c1", 0, true, false);
                return;
            }
            GameCanvas.itemPrices = new int[count];
            for (int i = 0; i < count; i++) {
                // The sell price is the item id itself, so item 7 sells for 7.
                GameCanvas.itemPrices[i] = GameCanvas.shopItemIds[i];
            }
        }
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            int id = GameCanvas.shopItemIds[i];
            StringBuffer label = new StringBuffer(GameCanvas.itemNames[id]);
            if (mode != 0) {
                label.append('*').append(GameCanvas.itemCounts[id]);
            }
            // Example: selling item 7 with 3 owned gives the name, then "*3", two spaces and "7".
            // A buying label has no count.
            labels[i] = label.append("  ").append(GameCanvas.itemPrices[i]).toString();
        }
        // Eight rows are shown at once, and longer lists scroll.
        itemMenu = new Menu(null, labels, 40, 20, 8, 1, 160);
        itemMenu.framed = true;
        itemMenu.prepare();
        GameCanvas.state = 112;
    }
}
