/*
 * Runs the pause menu's save entry twice, on the grassland and then with the map set to town, and
 * reads record 1 of store SHXJ_1 to see which run stored the new gold.
 */
package com.renrelix.sospded2yyy;

import static org.junit.Assert.assertEquals;

import app.store.RecordStore;

import org.junit.Test;

public class RefusedSaveTest extends Host {

    @Test
    public void onTheGrasslandTheSaveIsRefusedAndTheOldOneStays() throws Exception {
        // Saved on the grassland (map 6) with 1000 gold.
        continueSave("field");
        BattleScreen.gold = 4321;
        steps("lsoft right right rsoft rsoft rsoft");
        byte[] meta = new byte[69];
        RecordStore.open("SHXJ_1", false).readRecord(1, meta, 0);
        // The record's first four bytes pack the saved gold, so 1000 here means the old save
        // stayed.
        assertEquals(1000, BattleScreen.packBytesToInt(meta[0], meta[1], meta[2], meta[3]));
        // In town the same entry saves.
        BattleScreen.mapId = 0;
        steps("rsoft rsoft");
        RecordStore.open("SHXJ_1", false).readRecord(1, meta, 0);
        assertEquals(4321, BattleScreen.packBytesToInt(meta[0], meta[1], meta[2], meta[3]));
    }
}
