package com.renrelix.sospded2yyy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest extends Host {

    @Test
    public void theSellerSellsOneCharmAtItsPriceAndBuysItBackForATenth() throws Exception {
        // Saved in the item shop below the seller, with 1000 gold.
        continueSave("shop");
        // Talk to her, buy: the first entry of her list (a charm, 100), one of them, yes.
        steps("up ok wait:600 rsoft rsoft rsoft left");
        // 900 is 1000 less the charm's 100.
        pressUntil("rsoft", () -> BattleScreen.gold != 1000);
        assertEquals(900, BattleScreen.gold);
        assertEquals(1, BattleScreen.itemCounts[0]);
        steps("lsoft rsoft");
        // Talk again, sell: the first owned item, one of them, yes.
        steps("ok wait:600 rsoft");
        // Index 1 of her menu is selling.
        hold("down", () -> BattleScreen.menu.selected == 1);
        steps("rsoft rsoft left");
        pressUntil("rsoft", () -> BattleScreen.gold != 900);
        // A tenth of 100 comes back: 900 + 10.
        assertEquals(910, BattleScreen.gold);
        assertEquals(0, BattleScreen.itemCounts[0]);
    }
}
