/*
 * Continues the town save after rewriting its files. The party file becomes all zeros, and the
 * storage file gets the party file's first 74 bytes followed by the storage file's first 37. Going
 * by those copy lengths, that is 37 bytes per monster. The game must then fill the empty party
 * with the first stored monster and keep the other two in their slots.
 */
package com.renrelix.sospded2yyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class EmptyPartySaveTest extends Host {

    @Test
    public void aSaveWithNoPartyContinuesWithTheFirstStoredMonsterAndKeepsTheOthers() throws Exception {
        // The town save with its two party monsters moved into storage, ahead of the stored one.
        useSave("town");
        File data = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        File party = new File(data, "pocket_SHXJ_1_2");
        File storage = new File(data, "pocket_SHXJ_1_3");
        byte[] stored = new byte[740];
        // The storage file is 740 bytes, which leaves room for ten monsters of 37 bytes each.
        System.arraycopy(Files.readAllBytes(party.toPath()), 0, stored, 0, 74);
        System.arraycopy(Files.readAllBytes(storage.toPath()), 0, stored, 74, 37);
        // 111 zero bytes, the length of three monsters by the same count.
        Files.write(party.toPath(), new byte[111]);
        Files.write(storage.toPath(), stored);
        toCover();
        // The cover's second entry continues the save; 4000 ms gives the load time to finish.
        steps("down rsoft wait:4000");
        assertEquals(12, BattleScreen.party[0].level);
        assertNull(BattleScreen.storage[0]);
        assertEquals(Monster.monsterNames[21], BattleScreen.storage[1].name);
        assertEquals(Monster.monsterNames[31], BattleScreen.storage[2].name);
    }
}
