package unnamed;

/** A shop: buy/sell mode menu, item list and description menu. */
public class Shop {
    GameCanvas canvas;
    Menu modeMenu;
    Menu itemMenu;
    Menu tipMenu;
    int mode;
    int itemIndex;
    public Shop(GameCanvas canvas) { this.canvas = canvas; }
    void openItemList() {}
}
