package com.renrelix.sospded2yyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import app.context.AppContext;

import org.junit.Test;

public class FusionTest extends Host {

    @Test
    public void twoMonstersAreFusedIntoANewOneThatIsNamedAndGivenAJob() throws Exception {
        // Saved in the monster keeper's house: two monsters of levels 12 and 11 in the party, one
        // in storage, a link crystal.
        continueSave("town");
        // The keeper walks about the house; he stays at his counter here.
        keepInPlace(7, 4, 4);
        // The alchemist stands two tiles up and one left; his third entry fuses.
        steps("left up up ok wait:600 rsoft");
        // Index 2 is the keeper's third entry.
        hold("down", () -> BattleScreen.menu.selected == 2);
        // Main: the first monster; partner: the second; yes; then the fusion plays.
        steps("rsoft rsoft rsoft rsoft rsoft");
        // The newborn's sheet, then hatching with the crystal; then the naming form.
        for (int i = 0; i < 80 && find(AppContext.layout, EditText.class) == null; i++) {
            step("rsoft");
        }
        steps("text:Ab click:确定 rsoft rsoft rsoft");
        // Item 31, the link crystal, is spent.
        assertEquals(0, BattleScreen.itemCounts[31]);
        assertEquals("Ab", BattleScreen.party[0].name);
        assertEquals(0, BattleScreen.party[0].element);
        // Both party monsters went into the fusion, so the second slot is empty, and the stored
        // monster of type 31 is kept.
        assertNull(BattleScreen.party[1]);
        assertEquals(31, BattleScreen.storage[0].typeIndex);
    }
}
