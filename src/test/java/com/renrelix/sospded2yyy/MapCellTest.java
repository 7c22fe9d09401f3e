package com.renrelix.sospded2yyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class MapCellTest {

    @Test
    public void aCellDecodesItsTilesFromThePrototypeAndItsValue() throws Exception {
        // 64 nibbles: tile 0 has no choice (-1 = 0xF), tile 1 three, the rest one; then value 2.
        byte[] data = new byte[34];
        data[0] = (byte) 0xF3;
        for (int i = 1; i < 32; i++) {
            data[i] = 0x11;
        }
        data[32] = 0;
        data[33] = 2;
        byte[] stream = new byte[35];
        stream[0] = 34;
        System.arraycopy(data, 0, stream, 1, 34);
        MapCell prototype = new MapCell(new DataInputStream(new ByteArrayInputStream(stream)));
        assertEquals(-1, prototype.tiles[0]);
        assertEquals(3, prototype.tiles[1]);
        assertEquals(2, prototype.value);

        MapCell cell = new MapCell(prototype, false);
        assertEquals(0, cell.getValue(2, 0));
        // The value picks among a tile's choices; a tile with none is empty and walkable.
        assertEquals(2, cell.getValue(1, 0));
        assertTrue(cell.isWalkable(0, 0));
        assertFalse(cell.isWalkable(2, 0));
        assertFalse(cell.isWalkable(8, 0));
    }
}
